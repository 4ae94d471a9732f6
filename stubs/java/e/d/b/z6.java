// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): the SDK's settings, each set with
// a(value); r marks a setting as fixed.
package e.d.b;

public class z6 {
    private static final z6 instance = new z6();
    public final Setting a = new Setting(), b = new Setting(), c = new Setting(), d = new Setting(),
            e = new Setting(), f = new Setting(), g = new Setting(), h = new Setting(), i = new Setting(),
            j = new Setting(), k = new Setting(), l = new Setting(), n = new Setting(), o = new Setting(),
            p = new Setting(), q = new Setting();

    public static z6 a() {
        return instance;
    }

    public static class Setting {
        public Object value;
        public boolean r;

        public void a(Object newValue) {
            value = newValue;
        }
    }
}
