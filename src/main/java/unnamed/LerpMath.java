package unnamed;

public final class LerpMath {
    private LerpMath() {
    }

    /** (a - b) * t + c: the fraction t of the span from b to a, measured from c. */
    public static float scaledOffset(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }
}
