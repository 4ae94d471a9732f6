package unnamed;

/** Told a view's size from before its width changed. */
public interface WidthChangeListener {
    void onWidthChanged(int oldWidth, int oldHeight);
}
