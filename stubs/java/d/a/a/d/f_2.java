/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.d;

/** A text unit: style (e, a Typeface style), size in dp (f) and an optional clickable part (g). */
public class f_2 extends a_2 {
    public int e;
    public float f;
    public b_2 g;

    public f_2(String text) {
        super(text);
    }
}
