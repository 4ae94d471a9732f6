// Stand-in for a Flurry init task (obfuscated com.flurry.sdk class): whether crashes are reported.
package e.d.b;

public class a_2$f implements Runnable {
    private final a_2 agent;
    private final boolean crashReporting;

    public a_2$f(a_2 agent, boolean crashReporting) {
        this.agent = agent;
        this.crashReporting = crashReporting;
    }

    @Override
    public void run() {
        agent.set("crashReporting", crashReporting);
    }
}
