/* Stand-in for the span-builder library (SimplifySpan, cn.iwgang.simplifyspan, served by no registry) under the short
 * names the app code uses: only the members it calls, written from those calls. */
package d.a.a.c;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/** Link movement that shows a clickable span pressed while it is touched (b: the shared instance). */
public class a_2 extends LinkMovementMethod {
    public static a_2 b;
    private d.a.a.b.a_2 pressed;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int offset = widget.getLayout().getOffsetForHorizontal(line, x);
            d.a.a.b.a_2[] spans = buffer.getSpans(offset, offset, d.a.a.b.a_2.class);
            setPressed(spans.length > 0 ? spans[0] : null, widget);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean handled = super.onTouchEvent(widget, buffer, event);
            setPressed(null, widget);
            Selection.removeSelection(buffer);
            return handled;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private void setPressed(d.a.a.b.a_2 span, TextView widget) {
        if (pressed != null) {
            pressed.b = false;
        }
        pressed = span;
        if (span != null) {
            span.b = true;
        }
        widget.invalidate();
    }
}
