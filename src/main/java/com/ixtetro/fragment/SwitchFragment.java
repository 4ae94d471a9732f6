/*
 * Shows and drives a VPN on/off screen. A tap on the floating switch calls toggleVpn. If the
 * service is running, toggleVpn asks it to stop. Otherwise it checks whether the current profile
 * has expired and goes through startVpn, VpnService.prepare and onActivityResult to start the
 * service. State changes and traffic counts arrive through vpnStateListener, a receiver registered
 * in onCreate and removed in onDestroy; it flips the switch icon, plays the ripple, fills or
 * zeroes the labels and starts TimeUpdater. The connect callback, onResume and onPause share
 * TimeUpdater, startTime and the running flag so that only one once-per-second elapsed-time chain
 * runs.
 */
package com.ixtetro.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.widget.RippleView;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import com.ixtetro.core.TrafficCounter;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.ui.BaseFragment;

import app.core.ui.ProfileUpdateTask;

import java.util.List;
import java.util.Locale;

public class SwitchFragment extends BaseFragment {
    @BindView(R.id.root)
    public CoordinatorLayout mLayout;
    @BindView(R.id.ripple_view)
    public RippleView mRippleView;
    @BindView(R.id.switch_widget)
    public FloatingActionButton mSwitch;
    @BindView(R.id.container)
    public View mContainer;
    @BindView(R.id.speed)
    public TextView mSpeed;
    @BindView(R.id.info)
    public TextView mInfo;
    @BindView(R.id.time)
    public TextView mTime;
    @BindView(R.id.group)
    public RadioGroup mOutboundModeGroup;
    @BindView(R.id.create_profile_hint)
    public Button mCreateProfileHint;

    /**
     * Wall-clock milliseconds at which the current connection began; set on connect or restored
     * from the "vpn_start_time" preference in onViewCreated, and read by TimeUpdater on each tick.
     */
    public long startTime = 0;
    public TimeUpdater timeUpdater;

    public SwitchFragment() {
        timeUpdater = new TimeUpdater();
    }

    /**
     * Self-rescheduling ticker: each run writes the elapsed time and posts itself again one second
     * later, while running marks that a chain is already active.
     */
    public class TimeUpdater implements Runnable {
        public boolean running = false;

        /**
         * Built with the no-argument constructor, so its posts go to the looper of the thread that
         * constructs the fragment.
         */
        public Handler handler = new Handler();

        @Override
        public void run() {
            // Any of these conditions ends the chain: pending posts are dropped and the flag is
            // cleared so that a later connect or resume may start a new one.
            if (!isAdded() || !running || SurfboardVpnService.instance == null) {
                handler.removeCallbacks(this);
                running = false;
            } else {
                long time = System.currentTimeMillis() - startTime;
                // Example: 3,725,000 ms elapsed gives 5 s, 2 min and 1 h, shown as 01:02:05; the
                // hour count wraps after 24.
                long second = (time / 1000) % 60;
                long minute = (time / (1000 * 60)) % 60;
                long hour = (time / (1000 * 3600)) % 24;
                mTime.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second));
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Shows current rates with running totals on two lines, upload first; all four values are byte
     * counts passed through Formatter.formatFileSize.
     */
    public final void updateTrafficInfo(long up, long down, long totalUp, long totalDown) {
        String info = String.format(Locale.getDefault(), "\u25b2 %s/s -> %s\n\u25bc\ufe0f %s/s -> %s",
                Formatter.formatFileSize(k(), up),
                Formatter.formatFileSize(k(), totalUp),
                Formatter.formatFileSize(k(), down),
                Formatter.formatFileSize(k(), totalDown));

        mInfo.setText(info);
    }

    /**
     * Same formatting as updateTrafficInfo but only the two rates, written to the speed label of
     * the given fragment.
     */
    public static void updateSpeedText(SwitchFragment fragment, long upSpeed, long downSpeed) {
        String speedInfo = String.format(Locale.getDefault(), "\u25b2 %s/s\n\u25bc\ufe0f %s/s",
                Formatter.formatFileSize(fragment.k(), upSpeed),
                Formatter.formatFileSize(fragment.k(), downSpeed));

        fragment.mSpeed.setText(speedInfo);
    }

    /**
     * These callbacks can fire at any time between onCreate and onDestroy, including before views
     * are bound or after they are gone, hence the mSwitch null checks.
     */
    public ProxyStateListener vpnStateListener = new ProxyStateListener() {
        @Override
        public void onStarting(Context context) {
            // Disabling the switch blocks repeated taps until a connected or disconnected callback
            // enables it again.
            if (mSwitch != null) {
                mSwitch.setEnabled(false);
            }
        }

        @Override
        public void onVpnConnected(Context context) {
            if (mSwitch != null) {
                mSwitch.setEnabled(true);
                mSwitch.setImageResource(R.drawable.ic_stop);
                // Restarts the clock that the ticker measures from.
                startTime = System.currentTimeMillis();
                mContainer.setVisibility(View.VISIBLE);
                // Ripple grows from the switch center until it reaches the farthest corner
                float centerX = mSwitch.getX() + (float)mSwitch.getWidth() / 2;
                float centerY = mSwitch.getY() + (float)mSwitch.getHeight() / 2;
                float startRadius = (float)mSwitch.getWidth() / 2;
                ObjectAnimator animator = mRippleView.animator;
                // A ripple that is still playing is cancelled first so that two animators never
                // drive the same progress property.
                if (animator != null && animator.isRunning()) {
                    mRippleView.animator.cancel();
                    mRippleView.animator = null;
                }
                mRippleView.centerX = centerX;
                mRippleView.centerY = centerY;
                mRippleView.startRadius = startRadius;
                // The end radius reaches the corner farthest from the center: for a 1080x1920 view
                // with center (200, 1700), dx = 880 and dy = 1700, giving a radius of about 1914.
                float dx = Math.max(mRippleView.getWidth() - centerX, centerX);
                float dy = Math.max(mRippleView.getHeight() - centerY, centerY);
                mRippleView.endRadius = (float) Math.sqrt(dy * dy + dx * dx);
                // Animates RippleView's "progress" property from 0 to 1 over one second.
                mRippleView.animator = ObjectAnimator.ofFloat(mRippleView, "progress", 0.0F, 1.0F);
                mRippleView.animator.setInterpolator(new RippleView.RippleInterpolator());
                mRippleView.animator.setDuration(1000);
                mRippleView.animator.start();
                // Starts the ticker only if no chain is active, so a reconnect or a resume does
                // not run it twice.
                if (!timeUpdater.running) {
                    timeUpdater.running = true;
                    timeUpdater.run();
                }
            }
        }

        @Override
        public void onVpnDisconnected(Context context) {
            if (mSwitch != null) {
                mSwitch.setEnabled(true);
                mSwitch.setImageResource(R.drawable.ic_play);
                // Hides the stats and zeroes both labels so that stale numbers do not show when
                // the container appears again.
                mContainer.setVisibility(View.GONE);
                updateSpeedText(SwitchFragment.this, 0, 0);
                updateTrafficInfo(0,0,0,0);
            }
        }

        @Override
        public void onTrafficUpdate(Context context, long tx_speed, long rx_speed, long tx_sum, long rx_sum) {
            // Drops updates while the fragment is paused or detached, or once the service instance
            // is gone.
            if (isAdded() && isResumed() && SurfboardVpnService.instance != null) {
                updateSpeedText(SwitchFragment.this, tx_speed, rx_speed);
                updateTrafficInfo(tx_speed, rx_speed, tx_sum, rx_sum);
            }
        }
    };

    /**
     * Returns true when a stop was requested or startVpn was called directly, and false when
     * nothing starts right away: k() is null, no profile exists (a snackbar says so), or an expiry
     * dialog was shown instead.
     */
    @SuppressLint("StaticFieldLeak")
    public final boolean toggleVpn() {
        if (k() == null) {
            return false;
        }

        // A live service instance means the tap is a request to stop.
        if (SurfboardVpnService.instance != null) {
            ProxyStateListener.requestStop();
            return true;
        }

        Profile currentProfile = ProfileManager.getInstance().getCurrentProfile();
        if (currentProfile == null) {
            Snackbar.make(mLayout,"No profile available", Snackbar.LENGTH_SHORT).show();
            return false;
        }

        // A profile counts as expired only if it has update info and a recorded update time, and
        // the current time is past that time plus the interval in seconds. For example, an
        // interval of 86400 expires one day after the last update, and a lastUpdateTime of 0 never
        // expires.
        boolean expired = currentProfile.updateInfo != null &&
                currentProfile.lastUpdateTime != 0 &&
                System.currentTimeMillis() > currentProfile.lastUpdateTime + currentProfile.updateInfo.interval * 1000;
        if (expired) {
            AlertDialog.Builder builder = new AlertDialog.Builder(k());

            final Profile finalProfile = currentProfile;
            // The update button starts a ProfileUpdateTask for the profile's update URL, passing
            // the profile name as the uuid argument; it does nothing when h() is null.
            builder.setPositiveButton(R.string.update, (dialog, which) -> {
                if (finalProfile.updateInfo != null && h() != null) {
                    String uuid = finalProfile.name;
                    new ProfileUpdateTask(SwitchFragment.this, h(), finalProfile.updateInfo.url, uuid).start();
                }
            });

            boolean forceUpdate = currentProfile.updateInfo != null
                    && currentProfile.updateInfo.force;
            // A forced update offers only the update button; otherwise a neutral button lets the
            // user start the VPN with the stale profile.
            if (forceUpdate) {
                builder.setMessage(R.string.profile_expired_prompt_force);
            } else {
                builder.setMessage(R.string.profile_expired_prompt_optional);
                DialogInterface.OnClickListener listener = (d, w) -> startVpn();
                builder.setNeutralButton(R.string.continue_using, listener);
            }
            builder.show();
            return false;
        } else {
            startVpn();
            return true;
        }
    }

    /**
     * prepare returns an intent while the user still has to grant VPN permission. When permission
     * is already held it returns null, and the result handler is called directly with -1, the
     * value of Activity.RESULT_OK.
     */
    public final void startVpn() {
        try {
            Intent intent = VpnService.prepare(k());
            if (intent != null) {
                startActivityForResult(intent, 10086);
            } else {
                onActivityResult(10086, -1, null);
            }
        } catch (NullPointerException e) {
            // A null pointer anywhere in the start path is logged to Crashlytics and reported with
            // a toast instead of propagating.
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(k(), "Start VpnService failed: null pointer", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch, container, false);
        // Binding fills every @BindView field, so the views are usable only from here on.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The receiver is registered here and unregistered in onDestroy(), both only when k() is non-null.
        if (k() != null) {
            k().registerReceiver(vpnStateListener, ProxyStateListener.INTENT_FILTER);
        }
    }

    @Override
    public void onDestroy() {
        if (k() != null) {
            // Mirrors the condition in onCreate, since unregistering a receiver that was never
            // registered throws.
            k().unregisterReceiver(vpnStateListener);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the service is already running, the UI is restored from the saved start time and
        // the global traffic totals rather than waiting for the next broadcast.
        if (SurfboardVpnService.instance != null) {
            mSwitch.setImageResource(R.drawable.ic_stop);
            startTime = AppPrefs.getPreferences().getLong("vpn_start_time", 0);
            mContainer.setVisibility(View.VISIBLE);
            updateTrafficInfo(0,0,TrafficCounter.globalTx, TrafficCounter.globalRx);
        } else {
            mSwitch.setImageResource(R.drawable.ic_play);
        }

        mSwitch.setOnClickListener(v -> {
            toggleVpn();
        });

        // Checks the radio button for the saved mode; an unrecognized value leaves the group
        // unchecked.
        switch (AppPrefs.getOutboundMode()) {
            case "global":
                mOutboundModeGroup.check(R.id.global);
                break;
            case "direct":
                mOutboundModeGroup.check(R.id.direct);
                break;
            case "rule_based":
                mOutboundModeGroup.check(R.id.rule_based);
                break;
        }

        mOutboundModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The preference is written on every recognized check, but the proxy is notified only
            // when the mode actually differs. An unknown id leaves newMode null, and nothing
            // changes.
            String oldMode = AppPrefs.getOutboundMode();
            String newMode = null;
            switch (checkedId) {
                case R.id.direct:
                    newMode = "direct"; break;
                case R.id.global:
                    newMode = "global"; break;
                case R.id.rule_based:
                    newMode = "rule_based"; break;
            }

            if (newMode != null) {
                AppPrefs.getPreferences().edit().putString("outbound_mode", newMode).apply();
                if (!newMode.equals(oldMode)) {
                    ProxyStateListener.switchOutboundMode(newMode);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Cancels the pending tick and clears the flag so onResume() can start a fresh chain.
        timeUpdater.handler.removeCallbacks(timeUpdater);
        timeUpdater.running = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming while the service is running refreshes the totals and restarts the ticker that
        // onPause stopped.
        if (SurfboardVpnService.instance != null) {
            updateTrafficInfo(0,0,TrafficCounter.globalTx, TrafficCounter.globalRx);
            if (!timeUpdater.running) {
                timeUpdater.running = true;
                timeUpdater.run();
            }
        }

        // Without a current profile, the switch is hidden and the create-profile hint is shown in
        // its place.
        if (ProfileManager.getInstance().getCurrentProfile() == null) {
            mCreateProfileHint.setVisibility(View.VISIBLE);
            mSwitch.setVisibility(View.GONE);
        } else {
            mCreateProfileHint.setVisibility(View.GONE);
            mSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10086) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the switch stays disabled until the listener reports connected or
                // disconnected; a false return is reported to the user as a missing profile.
                boolean succeed = SurfboardVpnService.startVpnService(k());
                if (succeed) {
                    if (mSwitch != null) {
                        mSwitch.setEnabled(false);
                    }
                } else {
                    Snackbar.make(mLayout, "Create profile first please", Snackbar.LENGTH_SHORT).show();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel can come from another app holding always-on VPN. If Settings names such
                // an app and a VPN settings screen resolves, a dialog offers to open it and the
                // method returns before the generic toast.
                if (h() != null) {
                    String always_on_app = Settings.Secure.getString(h().getContentResolver(), "always_on_vpn_app");
                    if (!TextUtils.isEmpty(always_on_app)) {
                        PackageManager pm = h().getPackageManager();
                        try {
                            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(always_on_app, 0));
                            Intent vpnSettings = new Intent("android.net.vpn.SETTINGS");
                            vpnSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            List<ResolveInfo> apps = pm.queryIntentActivities(vpnSettings, 0);
                            if (!apps.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(h());
                                String message = getString(R.string.always_on_vpn_occupied, label);
                                builder.setMessage(message);
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setPositiveButton(R.string.go_and_check, (dialog, which) ->
                                        startActivity(vpnSettings));
                                builder.show();
                                return;
                            }
                        } catch (PackageManager.NameNotFoundException exception) {
                            // An unknown package name falls through to the generic toast below.
                            exception.printStackTrace();
                        }
                    }
                }
                Toast.makeText(k(), "Get VPN permission failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
