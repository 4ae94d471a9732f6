// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): prepares the SDK's worker side.
package e.d.b;

public class k2 {
    public static void a() {
        h1.a(3, "FlurryStandIn", "workers ready");
    }
}
