/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a;

import d.a.a.d.b_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The span builder: the text collected so far (c) and the special units placed in it (a, with their offsets). */
public class a_2 {
    /** Units placed in the text. */
    public final List<d.a.a.d.a_2> a = new ArrayList<>();
    /** Units of the text to prepend (d). */
    public final List<d.a.a.d.a_2> b = new ArrayList<>();
    public final StringBuilder c = new StringBuilder();
    /** Text to prepend before building. */
    public final StringBuilder d = new StringBuilder();
    public final Map<b_2, a_3> e = new LinkedHashMap<>();
    public final Map<b_2, a_3> f = new LinkedHashMap<>();
    /** The text whose size is the normal one (c when empty). */
    public final StringBuilder g = new StringBuilder();

    /** Appends a special unit's text and records where it starts. */
    public a_2 a(d.a.a.d.a_2 unit) {
        unit.b = new int[] {c.length()};
        c.append(unit.a);
        a.add(unit);
        return this;
    }

    /** Appends plain text. */
    public a_2 a(String text) {
        c.append(text);
        return this;
    }

    /** A position in the text. */
    public static class a_3 {
        public int a;
    }
}
