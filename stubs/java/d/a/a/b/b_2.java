/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.b;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** The span of a unit kind the app code tests for and never builds; it leaves the text as it is. */
public class b_2 extends CharacterStyle {
    public final String a;
    public final d.a.a.d.c_2 b;

    public b_2(String text, d.a.a.d.c_2 unit) {
        this.a = text;
        this.b = unit;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
