/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.c;

import android.widget.TextView;

/** Told when a clickable unit is clicked. */
public interface b_2 {
    void a(TextView textView, d.a.a.b.a_2 span);
}
