/*
 * Runs the tests in the background, one proxy after another, keeping the index of the fastest
 * fully successful one. `test` turns each proxy kind into a `java.net.Proxy` and times a full GET
 * through it. `onPostExecute` applies the winner only when the select group is in auto-test mode
 * and the fragment is still added.
 */
package app.core.ui;

import android.os.AsyncTask;

import com.ixtetro.R;
import com.ixtetro.TestResult;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.HttpProxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.Socks5Proxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.fragment.ConfigFragment;
import com.ixtetro.log.AppHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * The URL test of a proxy group: the time of a GET of the group's test URL (the setting's one for
 * a group without) through each member proxy; each result is kept by proxy name and broadcast.
 * An auto-test group ({@code select}) then takes the fastest member. Proxies run by the engine
 * (ss, vmess) are reached on their local port, so only while the VPN runs.
 */
public class UrlTestTask extends AsyncTask<Void, Void, Integer> {
    private final ConfigFragment fragment;
    private final Profile profile;
    private final ProxyGroup group;
    private final ProxyGroup select;

    public UrlTestTask(ConfigFragment fragment, Profile profile, ProxyGroup group, ProxyGroup select) {
        this.fragment = fragment;
        this.profile = profile;
        this.group = group;
        this.select = select;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The test URL comes from a `UrlTest` group; any other group uses the default from
        // resources.
        String url = group instanceof ProxyGroup.UrlTest ? ((ProxyGroup.UrlTest) group).url
                : AppHolder.getContext().getString(R.string.url_test_default);
        // Stays -1 when no proxy succeeds, and then nothing is selected.
        int best = -1;
        int bestLatency = Integer.MAX_VALUE;
        for (int i = 0; i < group.proxyNames.length; i++) {
            TestResult result = test(url, profile.getProxy(group.proxyNames[i]));
            // Keyed by proxy name, so a later test of the same name overwrites this one.
            TestResult.resultsByHost.put(group.proxyNames[i], result);
            ProxyStateListener.notifyLatencyTested(profile.name, group.proxyNames[i], result);
            // Only results with zero loss count. The strict `<` keeps the first of equal times, so
            // latencies 120, 80, 80 choose index 1.
            if (result.lossPercent == 0 && result.latencyMs < bestLatency) {
                best = i;
                bestLatency = result.latencyMs;
            }
        }
        return best;
    }

    @Override
    protected void onPostExecute(Integer best) {
        // `best` indexes `group.proxyNames`, and it is handed to `select`.
        if (best >= 0 && select.isAutoTest() && fragment.isAdded()) {
            select.select(profile.name, best, true, true);
        }
    }

    private static TestResult test(String url, com.ixtetro.core.profile.proxy.Proxy proxy) {
        java.net.Proxy via;
        if (proxy == DirectProxy.INSTANCE) {
            via = java.net.Proxy.NO_PROXY;
        } else if (proxy instanceof HttpProxy) {
            via = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.server, proxy.port));
        } else if (proxy instanceof Socks5Proxy) {
            via = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(proxy.server, proxy.port));
        } else if (proxy instanceof ShadowsocksProxy && ((ShadowsocksProxy) proxy).localPort > 0) {
            via = local(((ShadowsocksProxy) proxy).localPort);
        } else if (proxy instanceof VmessProxy && ((VmessProxy) proxy).localPort > 0) {
            via = local(((VmessProxy) proxy).localPort);
        } else {
            // Any other proxy kind fails at once.
            return TestResult.createFailed();
        }
        // The clock starts before connecting, so the time includes DNS, connect and reading the
        // whole answer.
        long start = System.nanoTime();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(via);
            // 5 s each to connect and to read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                while (in.read() >= 0) {
                    // the whole answer counts
                }
            }
            TestResult result = new TestResult();
            // Nanoseconds to milliseconds: 123,456,789 ns gives 123 ms.
            result.latencyMs = (int) ((System.nanoTime() - start) / 1_000_000);
            return result;
        } catch (IOException e) {
            AppHolder.info("UrlTestTask", proxy.name + ": " + e.getMessage());
            return TestResult.createFailed();
        }
    }

    private static java.net.Proxy local(int port) {
        // Engine-run proxies are reached as SOCKS on the loopback address.
        return new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
    }
}
