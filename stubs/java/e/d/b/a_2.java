// Stand-in for Flurry's agent (obfuscated com.flurry.sdk class, no registry serves this build): runs
// the init tasks (a_2$b, $c, $e, $f, $g) in order and keeps what they set.
package e.d.b;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class a_2 {
    private static final a_2 instance = new a_2();
    /** Set once init has queued all its tasks. */
    public static final AtomicBoolean q = new AtomicBoolean();
    /** The modules registered at init. */
    public List<?> p;
    public final Map<String, Object> settings = new LinkedHashMap<>();

    public static a_2 a() {
        return instance;
    }

    public void b(Object task) {
        ((Runnable) task).run();
    }

    void set(String name, Object value) {
        settings.put(name, value);
        h1.a(3, "FlurryStandIn", name + " = " + value);
    }
}
