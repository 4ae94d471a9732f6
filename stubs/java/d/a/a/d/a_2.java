/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.d;

/** A special unit: its text (a) and where it starts in the built text (b). */
public class a_2 {
    public String a;
    public int[] b;

    public a_2(String text) {
        this.a = text;
    }
}
