/*
 * Passes each sponsor list emitted by a lifecycle observable to the sponsor screen's adapter,
 * which diffs it against the rows already shown.
 */
package k4;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.ixtetro.ui.activity.SponsorListActivity;

import java.util.List;

import b4.Sponsor;

/** Hands each new sponsor list to the screen's adapter. */
public final class SponsorListObserver implements Observer<List<Sponsor>> {
    private final Activity activity;
    private final int tag;

    public SponsorListObserver(Activity activity, int tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void onChanged(List<Sponsor> sponsors) {
        // Only tag 0 is handled, and the activity must be a SponsorListActivity, or the cast below
        // throws ClassCastException.
        if (tag != 0) {
            throw new IllegalArgumentException("tag " + tag);
        }
        ((SponsorListActivity) activity).adapter.submitList(sponsors);
    }
}
