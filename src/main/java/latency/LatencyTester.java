package latency;

import com.ixtetro.TestResult;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.log.AppHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Pings a proxy of a profile's group: the time of a TCP connect to its server, three times. The
 * result is kept by proxy name (TestResult.resultsByHost) and broadcast (onLatencyTested). DIRECT
 * has no server and is not tested.
 */
public class LatencyTester {
    private static final int ATTEMPTS = 3;
    private static final int TIMEOUT_MS = 5000;

    /** Told of a test's result, on the tester's thread. */
    public interface Callback {
        void onTested(String proxyName, TestResult result);
    }

    private final Profile profile;
    private final ProxyGroup group;
    private final String proxyName;

    public LatencyTester(Profile profile, ProxyGroup group, String proxyName) {
        this.profile = profile;
        this.group = group;
        this.proxyName = proxyName;
    }

    /** Tests in the background; {@code callback} may be null. */
    public void test(Callback callback) {
        Proxy proxy = profile.getProxy(proxyName);
        if (proxy == DirectProxy.INSTANCE) {
            return;
        }
        new Thread(() -> {
            TestResult result = proxy == null || proxy.server == null ? TestResult.createFailed() : ping(proxy);
            AppHolder.info("LatencyTester", group.name + "/" + proxyName + ": " + result);
            TestResult.resultsByHost.put(proxyName, result);
            ProxyStateListener.notifyLatencyTested(profile.name, proxyName, result);
            if (callback != null) {
                callback.onTested(proxyName, result);
            }
        }, "LatencyTester").start();
    }

    private static TestResult ping(Proxy proxy) {
        long total = 0;
        int ok = 0;
        for (int i = 0; i < ATTEMPTS; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(proxy.server, proxy.port), TIMEOUT_MS);
                total += System.nanoTime() - start;
                ok++;
            } catch (IOException e) {
                AppHolder.info("LatencyTester", proxy.name + ": " + e.getMessage());
            }
        }
        if (ok == 0) {
            return TestResult.createFailed();
        }
        TestResult result = new TestResult();
        result.latencyMs = (int) (total / ok / 1_000_000);
        result.lossPercent = (ATTEMPTS - ok) * 100 / ATTEMPTS;
        return result;
    }
}
