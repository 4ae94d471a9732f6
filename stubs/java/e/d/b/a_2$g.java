// Stand-in for a Flurry init task (obfuscated com.flurry.sdk class): event logging and background
// sessions.
package e.d.b;

public class a_2$g implements Runnable {
    private final a_2 agent;
    private final boolean logEvents;
    private final boolean backgroundSessions;

    public a_2$g(a_2 agent, boolean logEvents, boolean backgroundSessions) {
        this.agent = agent;
        this.logEvents = logEvents;
        this.backgroundSessions = backgroundSessions;
    }

    @Override
    public void run() {
        agent.set("logEvents", logEvents);
        agent.set("backgroundSessions", backgroundSessions);
    }
}
