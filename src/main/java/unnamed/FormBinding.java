/*
 * Holds the editor form's views as final fields, set once in the constructor; it does no lookup or
 * null check itself.
 */
package unnamed;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.ixtetro.ui.widget.BackdropAutoCompleteTextView;
import com.ixtetro.ui.widget.EditorBackdropCard;

/** The views of fragment_add_encrypted_dns. */
public final class FormBinding {
    /**
     * The form's root card, the same type that EditorBackdropState tracks as its card.
     */
    public final EditorBackdropCard card;
    /**
     * The cancel and save buttons; EncryptedDnsClickListener's codes 0 and 1 stand for these two
     * actions.
     */
    public final MaterialButton btnCancel;
    public final MaterialButton btnSave;
    public final BackdropAutoCompleteTextView editText;
    public final MaterialTextView title;

    public FormBinding(EditorBackdropCard card, MaterialButton btnCancel, MaterialButton btnSave,
                       BackdropAutoCompleteTextView editText, MaterialTextView title) {
        this.card = card;
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.editText = editText;
        this.title = title;
    }
}
