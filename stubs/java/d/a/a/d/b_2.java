/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.d;

import android.widget.TextView;

/**
 * A clickable unit in a TextView (g): background (h) and pressed background (i) colours, text
 * colour (j); 0 leaves a colour as it is. A click goes to the listener.
 */
public class b_2 extends a_2 {
    public TextView g;
    public int h;
    public int i;
    public int j;
    public final d.a.a.c.b_2 k;

    public b_2(TextView textView, d.a.a.c.b_2 listener) {
        super(null);
        this.g = textView;
        this.k = listener;
    }
}
