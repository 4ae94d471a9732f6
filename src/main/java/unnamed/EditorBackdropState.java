package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ixtetro.R;
import com.ixtetro.ui.widget.BackdropSourceLayout;
import com.ixtetro.ui.widget.EditorBackdropCard;

/**
 * A DetailBackdropLayout's editor: the source layout behind it, the container whose first child is
 * the editor card, and the mask whose background turns lighter while the card draws the backdrop.
 */
public final class EditorBackdropState {
    public final BackdropSourceLayout source;
    public final ViewGroup content;
    public EditorBackdropCard card;
    public final View backgroundView;
    public final ColorDrawable editorBackground;
    public final Drawable defaultBackground;

    public EditorBackdropState(BackdropSourceLayout source, ViewGroup content, View backgroundView) {
        this.source = source;
        this.content = content;
        this.backgroundView = backgroundView;
        this.defaultBackground = backgroundView.getBackground();
        this.editorBackground = new ColorDrawable(ContextCompat.getColor(backgroundView.getContext(), R.color.editor_backdrop_mask));
    }
}
