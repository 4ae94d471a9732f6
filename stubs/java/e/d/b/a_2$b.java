// Stand-in for a Flurry init task (obfuscated com.flurry.sdk class): registers the context and modules.
package e.d.b;

import android.content.Context;

import java.util.List;

public class a_2$b implements Runnable {
    private final a_2 agent;
    private final Context context;
    private final List<?> modules;

    public a_2$b(a_2 agent, Context context, List<?> modules) {
        this.agent = agent;
        this.context = context;
        this.modules = modules;
    }

    @Override
    public void run() {
        agent.set("context", context.getPackageName());
        agent.set("modules", modules.size());
    }
}
