// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): the API key holder (a: key in
// use, b: key given at init).
package e.d.b;

public class p0 {
    private static final p0 instance = new p0();
    public String a;
    public String b;

    public static p0 b() {
        return instance;
    }
}
