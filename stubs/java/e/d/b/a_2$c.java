// Stand-in for a Flurry init task (obfuscated com.flurry.sdk class): the session continuation time.
package e.d.b;

public class a_2$c implements Runnable {
    private final a_2 agent;
    private final long continueSessionMillis;

    public a_2$c(a_2 agent, long continueSessionMillis, Object unused) {
        this.agent = agent;
        this.continueSessionMillis = continueSessionMillis;
    }

    @Override
    public void run() {
        agent.set("continueSessionMillis", continueSessionMillis);
    }
}
