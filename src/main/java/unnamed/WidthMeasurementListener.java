package unnamed;

/** Told the exact width, in pixels, a view is about to be measured at. */
public interface WidthMeasurementListener {
    void onMeasured(int widthPx);
}
