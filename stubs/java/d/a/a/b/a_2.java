/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.b;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import d.a.a.d.b_2;

/** The span of a clickable unit: draws its colours (pressed or not) and reports clicks to its listener. */
public class a_2 extends ClickableSpan {
    public final b_2 a;
    public boolean b;

    public a_2(b_2 unit) {
        this.a = unit;
    }

    @Override
    public void onClick(View widget) {
        if (a.k != null) {
            a.k.a(a.g, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (a.j != 0) {
            paint.setColor(a.j);
        }
        paint.bgColor = b ? a.i : a.h;
        paint.setUnderlineText(false);
    }
}
