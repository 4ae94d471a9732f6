/*
 * Shows the current profile's proxy groups as a column of group views and keeps them in step with
 * proxy-state broadcasts. Each onResume rebuilds the list: in "global" outbound mode only the
 * global group is shown, otherwise every proxy group, and an info message takes the list's place
 * when there is no profile or no group for the mode. Each group view gets a test callback that
 * runs a latency test or a URL test, chosen by the "test_method" preference. The receiver,
 * registered in onViewCreated and unregistered in onDestroyView, refreshes changed groups and
 * writes latency results onto matching entries, using the profileId saved by onResume.
 */
package com.ixtetro.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.TestResult;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.log.AppHolder;
import com.ixtetro.ui.BaseFragment;
import com.ixtetro.widget.ProxyGroupView;

import app.core.ui.UrlTestTask;

import latency.LatencyTester;

import java.util.ArrayList;

public class ConfigFragment extends BaseFragment {

    /**
     * Holds one ProxyGroupView per displayed group; emptied and refilled on every onResume.
     */
    @BindView(R.id.container) public LinearLayout mContainer;
    @BindView(R.id.info) public TextView mInfo;

    /**
     * Set only when groups are displayed, and not cleared when a later onResume shows just the
     * info message; onLatencyTested drops results whose profile id differs from it.
     */
    public String profileId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The receiver is unregistered in onDestroyView(). Both calls are skipped when k() returns null.
        if (k() != null) k().registerReceiver(statusReceiver, ProxyStateListener
                .INTENT_FILTER);
    }

    @Override
    public void onDestroyView() {
        if (k() != null) k().unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onResume() {
        super.onResume();
        String mode = AppPrefs.getOutboundMode();
        final Profile profile = ProfileManager.getInstance().getCurrentProfile();
        // Clearing first keeps repeated onResume calls from stacking duplicate group views.
        mContainer.removeAllViews();
        if (profile == null) {
            mInfo.setVisibility(View.VISIBLE);
            mInfo.setText(R.string.not_profile);
        } else if ((profile.proxyGroups.isEmpty() && !mode.equals("global")) ||
                (profile.globalGroup.proxyNames.length == 0 && mode.equals("global"))) {
            // Global mode needs at least one proxy name in the global group, and any other mode
            // needs at least one proxy group. For example, a non-global mode with an empty
            // proxyGroups list lands here even when the global group has names.
            mInfo.setVisibility(View.VISIBLE);
            mInfo.setText(R.string.no_proxygroup_in_profile);
        } else {
            profileId = profile.name;
            mInfo.setVisibility(View.GONE);

            ArrayList<ProxyGroup> groups = new ArrayList<>();
            if (mode.equals("global")) {
                groups.add(profile.globalGroup);
            } else {
                groups.addAll(profile.proxyGroups);
            }

            for (final ProxyGroup proxyGroup : groups) {
                // The callback captures this pass's profile and proxyGroup, so each view tests its
                // own group when triggered.
                ProxyGroupView v = new ProxyGroupView(k(), profile.name, proxyGroup, () -> {
                    // "0" is used when the preference is unset; values other than "0" and "1"
                    // match no case, so nothing runs.
                    switch (AppPrefs.getPreferences().getString("test_method", "0")) {
                        case "0":
                            if (h() == null)
                                return;
                            // The latency test runs only while the VPN service instance exists;
                            // otherwise the user gets a short toast and no test starts.
                            if (SurfboardVpnService.instance == null) {
                                Toast.makeText(AppHolder.getContext(), AppHolder.getContext()
                                        .getText(R.string.please_start_vpn_first), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String testProxy;
                            // Both branches test the group's selected proxy when it is non-null
                            // and fall back to the profile's default proxy when it is null.
                            if (proxyGroup.isSelectable() && proxyGroup.getSelected() != null) {
                                testProxy = proxyGroup.getSelected();
                            } else {
                                if (proxyGroup.getSelected() != null) testProxy = proxyGroup.getSelected();
                                else {
                                    testProxy = profile.defaultProxy;
                                }
                            }
                            new LatencyTester(profile, proxyGroup, testProxy).test(null);
                            break;
                        case "1":
                            if (h() == null)
                                return;
                            // SERIAL_EXECUTOR queues the task behind other AsyncTasks on that
                            // executor, so repeated taps run one after another instead of in
                            // parallel.
                            new UrlTestTask(this, profile, proxyGroup, proxyGroup).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            break;
                    }
                });
                mContainer.addView(v);
            }
        }
    }

    @OnClick(R.id.info)
    void onInfoClicked() {
        // Would switch to the profile tab: this version's MainActivity has no bottom navigation
        // (no profile tab), so the click does nothing.
    }

    public ProxyStateListener statusReceiver = new ProxyStateListener() {
        @Override
        public void onProxyGroupChanged(Context context, String profileId, String groupKey, String proxyKey, boolean isTesting) {
            // The reload uses the profileId from the broadcast without comparing it to the
            // fragment's; only views whose group name equals groupKey are refreshed.
            int size = mContainer.getChildCount();
            ProfileManager.getInstance().reloadProfile(profileId);
            for (int i = 0; i < size; ++i) {
                View child = mContainer.getChildAt(i);
                if (child instanceof ProxyGroupView)
                    if (((ProxyGroupView) child).getGroup().name.equals(groupKey))
                        ((ProxyGroupView) child).refresh();
            }
        }

        @Override
        public void onLatencyTested(Context context, String profileId, String proxyName, TestResult testResult) {
            if (!profileId.equals(ConfigFragment.this.profileId)) return;
            int size = mContainer.getChildCount();
            for (int i = 0; i < size; ++i) {
                View child = mContainer.getChildAt(i);
                if (child instanceof ProxyGroupView) {
                    ProxyGroupView proxyGroupView = (ProxyGroupView) child;
                    int childCount = proxyGroupView.mRadioGroup.getChildCount();
                    for (int j = 0; j < childCount; ++j) {
                        View view = proxyGroupView.mRadioGroup.getChildAt(j);
                        // Only radio buttons tagged with a String proxy name can show latency.
                        // Every group view is scanned, so a proxy listed in several groups gets
                        // the result in each.
                        if (view instanceof RadioButton && view.getTag() != null) {
                            // A radio button has corresponding proxy name
                            if (view.getTag() instanceof String) {
                                String name = (String) view.getTag();
                                if (proxyName.equals(name))
                                    ProxyGroupView.setLatencyText((RadioButton) view, name, testResult);
                            }
                        }
                    }
                }
            }
        }
    };
}
