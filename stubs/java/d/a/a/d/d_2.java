/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.d;

/** A unit kind the app code tests for and never builds. */
public class d_2 extends a_2 {
    public d_2(String text) {
        super(text);
    }
}
