package unnamed;

import android.view.View;

/** The views of a status card layout (fragment_usb_ap for 7): the card, its clients and text lines. */
public final class CardBinding {
    public final View card;
    public final View clients;
    public final View text;

    public CardBinding(int layout, View card, View clients, View text, boolean attached) {
        this.card = card;
        this.clients = clients;
        this.text = text;
    }
}
