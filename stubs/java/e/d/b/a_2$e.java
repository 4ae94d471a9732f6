// Stand-in for a Flurry init task (obfuscated com.flurry.sdk class): the performance-metrics flags.
package e.d.b;

import android.content.Context;

public class a_2$e implements Runnable {
    private final a_2 agent;
    private final int flags;

    public a_2$e(a_2 agent, int flags, Context context) {
        this.agent = agent;
        this.flags = flags;
    }

    @Override
    public void run() {
        agent.set("performanceMetrics", flags);
    }
}
