// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): the configured values (a..p) that
// z6's settings take at init; unset values stay null.
package e.d.b;

public class r4 {
    private static final r4 instance = new r4();
    public Object a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p;

    public static r4 a() {
        return instance;
    }
}
