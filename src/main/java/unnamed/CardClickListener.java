package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

/** Taps on a status card: 26, the USB AP card, opens the USB AP screen. */
public final class CardClickListener implements View.OnClickListener {
    private final int card;
    private final Fragment fragment;

    public CardClickListener(int card, Fragment fragment) {
        this.card = card;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (card == 26) {
            UsbApLauncher.start(fragment.requireContext(), null);
        }
    }
}
