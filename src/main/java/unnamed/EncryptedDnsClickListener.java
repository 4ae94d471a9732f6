/*
 * Forwards editor button taps to the parent list fragment, which owns the container transform and
 * the server list.
 */
package unnamed;

import android.view.View;

import com.ixtetro.ui.fragment.AddEncryptedDnsFragment;
import com.ixtetro.ui.fragment.OverrideEncryptedDnsFragment;

/** The encrypted DNS editor's buttons: code 0 cancels (closes the editor), 1 saves the typed URL. */
public final class EncryptedDnsClickListener implements View.OnClickListener {
    private final AddEncryptedDnsFragment fragment;
    private final int code;

    public EncryptedDnsClickListener(AddEncryptedDnsFragment fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        // The editor must be a child of an OverrideEncryptedDnsFragment; any other parent fails
        // this cast.
        OverrideEncryptedDnsFragment list = (OverrideEncryptedDnsFragment) fragment.requireParentFragment();
        if (code == 0) {
            list.startContainerTransform$mobile(false, null);
        } else {
            // The text goes as typed, untrimmed, together with fragment.originalUrl.
            list.verifyAndAdd$mobile(fragment.binding.editText.getText().toString(), fragment.originalUrl);
        }
    }
}
