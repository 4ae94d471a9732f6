package com.ixtetro.core;

import android.os.AsyncTask;

import com.ixtetro.SurfboardVpnService;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.log.AppHolder;

/**
 * Reloads the running VPN's profile from storage (its text and stored group choices), hands it to
 * the service and announces the global group's choice as a reload, which makes the service start
 * its redirector again so that new connections follow the reloaded profile. Unless silent, a toast
 * tells of it.
 */
public class ProfileReloadTask extends AsyncTask<Void, Void, Profile> {
    private final SurfboardVpnService service;
    private final Profile profile;
    private final boolean silent;

    public ProfileReloadTask(SurfboardVpnService service, Profile profile, boolean silent) {
        this.service = service;
        this.profile = profile;
        this.silent = silent;
    }

    @Override
    protected Profile doInBackground(Void... voids) {
        return profile == null ? null : ProfileManager.getInstance().reloadProfile(profile.name);
    }

    @Override
    protected void onPostExecute(Profile reloaded) {
        if (reloaded == null) {
            AppHolder.error("ProfileReloadTask", "reload failed");
            return;
        }
        // ss-local and v2ray keep running: their local ports carry over to the reloaded proxies
        for (Proxy proxy : reloaded.proxies) {
            Proxy running = profile.getProxy(proxy.name);
            if (proxy instanceof ShadowsocksProxy && running instanceof ShadowsocksProxy) {
                ((ShadowsocksProxy) proxy).localPort = ((ShadowsocksProxy) running).localPort;
            } else if (proxy instanceof VmessProxy && running instanceof VmessProxy) {
                ((VmessProxy) proxy).localPort = ((VmessProxy) running).localPort;
            }
        }
        service.profile = reloaded;
        AppHolder.info("ProfileReloadTask", "reloaded profile " + reloaded.name);
        ProxyStateListener.notifyProxyGroupChanged(reloaded.name, reloaded.globalGroup.name,
                reloaded.globalGroup.getSelected(), true);
        if (!silent && AppPrefs.isToastEnabled()) {
            AppPrefs.showToast("Profile " + reloaded.name + " reloaded");
        }
    }
}
