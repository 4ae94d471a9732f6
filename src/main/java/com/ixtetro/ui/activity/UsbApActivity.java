/*
 * Runs the USB AP screen. onCreate inflates the layout, registers a receiver for USB attach and
 * detach broadcasts, adds the main fragment, and wires up the toolbar, back handling and observers
 * for the view model's errors and notices and for the service state. refreshDeviceState is the
 * central step and runs on create, on resume and on each new intent. It picks the USB device to
 * show, finishes the activity when that device is gone, and otherwise pushes the device and its
 * config into the view model. Detail fragments are pushed over the main fragment with a
 * shared-element transition and removed again through popFragment.
 */
package com.ixtetro.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelLazy;
import androidx.viewbinding.ViewBindings;

import com.ixtetro.R;
import com.ixtetro.base.BaseActivity;
import com.ixtetro.ui.service.UsbApService;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import theme.ThemeManager;
import unnamed.ActivityBinding;
import unnamed.BackCallback;
import unnamed.BackPressHelper;
import unnamed.BackStackListener;
import unnamed.ClickListener;
import unnamed.ContextCompatHelper;
import unnamed.CoroutineBlock;
import unnamed.DialogClickListener;
import unnamed.ObserverAdapter;
import unnamed.PreferencesProvider;
import unnamed.ResultCallback;
import unnamed.SimpleCallback;
import unnamed.SnackbarUtils;
import unnamed.StateObserver;
import unnamed.UsbAdapters;
import unnamed.UsbApConfig;
import unnamed.UsbApConfigFragment;
import unnamed.UsbApDevicesFragment;
import unnamed.UsbApMainFragment;
import unnamed.UsbApPhase;
import unnamed.UsbApState;
import unnamed.UsbApStateHolder;
import unnamed.UsbApViewModel;
import unnamed.UsbEventReceiver;
import unnamed.ViewModelProducer;

public final class UsbApActivity extends BaseActivity {
    public static final int DEFAULT_TAB_INDEX;

    public ActivityBinding binding;
    public UsbApPhase connectionState;
    public final ViewModelLazy viewModel;
    public final Lazy preferences;
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher settingsLauncher;
    /**
     * Adapter name restored from the saved state under "selected_usb_adapter". It serves as a
     * fallback while the view model has no selection and is cleared once refreshDeviceState has
     * applied a device.
     */
    public String savedAdapterName;
    /**
     * Set by openDetailFragment when it starts a transaction; while it is true, later calls to
     * openDetailFragment do nothing.
     */
    public boolean transitionStarted;
    public final UsbEventReceiver usbReceiver;
    /**
     * Battery notice dialog built by refreshDeviceState. It is kept so a second copy is not shown
     * while it is visible, and so onDestroy can dismiss it.
     */
    public AlertDialog noticeDialog;

    static {
        DEFAULT_TAB_INDEX = 0;
    }

    /**
     * The view model, preferences and both result launchers are created here because
     * registerForActivityResult must be called before the activity is started; the lazy values are
     * only resolved on first use.
     */
    public UsbApActivity() {
        super();
        this.connectionState = UsbApPhase.STOPPED;
        ViewModelProducer factoryProducer = new ViewModelProducer(this, 0);
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(UsbApViewModel.class), new ViewModelProducer(this, 1), factoryProducer);
        this.preferences = LazyKt.lazy(new PreferencesProvider(19, this));
        this.permissionLauncher = (ActivityResultLauncher) super.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultCallback(22, this));
        this.settingsLauncher = (ActivityResultLauncher) super.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SimpleCallback(19));
        this.usbReceiver = new UsbEventReceiver(5, this);
    }

    /**
     * Shows the message on the coordinator root. It throws through throwUninitialized if called
     * before onCreate has set binding.
     */
    public final void showSnackbar(int textId) {
        ActivityBinding activityBinding = this.binding;
        if (activityBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) activityBinding.root;
        coordinatorLayout.getClass();
        SnackbarUtils.show(coordinatorLayout, textId);
    }

    /**
     * Picks the title from the type of the fragment in the fragment manager's primary navigation fragment. The config
     * fragment gives the config title, the devices fragment gives the devices title, and any other
     * fragment or none gives the general USB AP title.
     */
    public final void updateToolbarTitle() {
        int titleRes;
        Fragment currentFragment = this.getSupportFragmentManager().getPrimaryNavigationFragment();
        if(currentFragment != null) {
            if(currentFragment instanceof UsbApConfigFragment) {
                titleRes = R.string.usb_ap_config_title;
            }
            else if(currentFragment instanceof UsbApDevicesFragment) {
                titleRes = R.string.usb_ap_devices;
            }
            else {
                titleRes = R.string.usb_ap_title;
            }
        }
        else {
            titleRes = R.string.usb_ap_title;
        }

        ActivityBinding activityBinding = this.binding;
        if(activityBinding != null) {
            ((MaterialToolbar)activityBinding.toolbar).setTitle(titleRes);
            return;
        }

        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that everything created during creation
        // uses it.
        ThemeManager.appTheme(this);
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        View view = this.getLayoutInflater().inflate(R.layout.activity_usb_ap, null, false);
        // id follows the view currently being looked up, so the error at the end names the missing
        // toolbar or the missing pages container.
        int id = R.id.toolbar;
        MaterialToolbar materialToolbar = (MaterialToolbar)ViewBindings.findChildViewById(view, R.id.toolbar);
        if(materialToolbar != null) {
            id = R.id.usb_ap_pages;
            if(((FragmentContainerView)ViewBindings.findChildViewById(view, R.id.usb_ap_pages)) != null) {
                this.binding = new ActivityBinding(7, ((CoordinatorLayout)view), materialToolbar);
                this.setContentView(((CoordinatorLayout)view));
                ActivityBinding rootBinding = this.binding;
                if(rootBinding != null) {
                    SimpleCallback insetsListener = new SimpleCallback(18);
                    ViewCompat.setOnApplyWindowInsetsListener(((CoordinatorLayout)rootBinding.root), insetsListener);
                    // Null on a first launch; after recreation it holds the name that
                    // onSaveInstanceState stored.
                    this.savedAdapterName = savedInstanceState == null ? null : savedInstanceState.getString("selected_usb_adapter");
                    IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    // This registration is matched by unregisterReceiver in onDestroy; the two
                    // must stay paired.
                    ContextCompatHelper.registerReceiver(this, this.usbReceiver, intentFilter, 4);
                    // refreshDeviceState can finish the activity when no usable device is
                    // attached, so no fragment is added in that case.
                    this.refreshDeviceState();
                    if(this.isFinishing()) {
                        return;
                    }

                    FragmentManager fragmentManager = this.getSupportFragmentManager();
                    // The main fragment is added only when there is no primary navigation fragment, so fragments
                    // restored after recreation are not added a second time.
                    if(fragmentManager.getPrimaryNavigationFragment() == null) {
                        UsbApMainFragment mainFragment = new UsbApMainFragment();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setReorderingAllowed(true);
                        transaction.add(R.id.usb_ap_pages, mainFragment);
                        transaction.setPrimaryNavigationFragment(mainFragment);
                        transaction.commitNow();
                    }

                    BackStackListener backStackListener = new BackStackListener(1, this);
                    fragmentManager.addOnBackStackChangedListener(backStackListener);
                    // Sets the title once for the fragment that is present now.
                    this.updateToolbarTitle();
                    ActivityBinding toolbarBinding = this.binding;
                    if(toolbarBinding != null) {
                        ((MaterialToolbar)toolbarBinding.toolbar).setNavigationOnClickListener(new ClickListener(25, this));
                        OnBackPressedDispatcher dispatcher = this.getOnBackPressedDispatcher();
                        dispatcher.getClass();
                        BackCallback backCallback = new BackCallback(9, this, fragmentManager);
                        BackPressHelper.addCallback(dispatcher, this, true, backCallback);
                        LiveData errors = this.getViewModel().errors;
                        StateObserver errorsObserver = new StateObserver(this, 1);
                        errors.observe(this, new ObserverAdapter(8, errorsObserver));
                        LiveData notices = this.getViewModel().notices;
                        StateObserver noticesObserver = new StateObserver(this, 2);
                        notices.observe(this, new ObserverAdapter(8, noticesObserver));
                        // UsbApService.state is a static value shared with the service; observing
                        // it with this activity as owner ties the observer to this activity's
                        // lifecycle.
                        LiveData serviceState = UsbApStateHolder.state;
                        StateObserver serviceStateObserver = new StateObserver(this, 0);
                        serviceState.observe(this, new ObserverAdapter(8, serviceStateObserver));
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CoroutineBlock(this, 3));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }

        // Reached only when the toolbar or the pages container is missing from the inflated
        // layout; binding stays unset.
        Intrinsics.throwNpe("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        // Undoes the registration made in onCreate; the notice dialog is dismissed as well so it
        // does not outlive the window.
        this.unregisterReceiver(this.usbReceiver);
        AlertDialog dialog = this.noticeDialog;
        if(dialog != null) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // setIntent must come first because refreshDeviceState reads the "usbApDeviceName" extra
        // from getIntent().
        this.setIntent(intent);
        this.refreshDeviceState();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rechecks the device, which may have been detached while the activity was paused.
        this.refreshDeviceState();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.getClass();
        // Falls back to the restored name, so a name that has not yet been applied to the view
        // model survives a second recreation as well.
        String adapterName = this.getViewModel().getSelectedAdapterName();
        if(adapterName == null) {
            adapterName = this.savedAdapterName;
        }

        outState.putString("selected_usb_adapter", adapterName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pops the top back-stack entry only when target is still the primary navigation fragment and the
     * activity is not finishing. A late request from a fragment that is no longer on top therefore
     * pops nothing.
     */
    public final void popFragment(Fragment target) {
        target.getClass();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if(!this.isFinishing() && !fragmentManager.isStateSaved() && fragmentManager.getPrimaryNavigationFragment() == target) {
            fragmentManager.popBackStack();
        }
    }

    public final UsbApViewModel getViewModel() {
        return (UsbApViewModel)this.viewModel.getValue();
    }

    /**
     * Opens target only over the main fragment, using v's transition name as the shared-element
     * source name and "usb_ap_detail" as the target name. transitionStarted blocks a second open
     * while the first is running.
     */
    public final void openDetailFragment(View v, Fragment target) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if(!this.transitionStarted && !this.isFinishing() && !fragmentManager.isStateSaved()) {
            Fragment currentFragment = fragmentManager.getPrimaryNavigationFragment();
            UsbApMainFragment mainFragment = currentFragment instanceof UsbApMainFragment ? ((UsbApMainFragment)currentFragment) : null;
            if(mainFragment != null) {
                this.transitionStarted = true;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setReorderingAllowed(true);
                String transitionName = v.getTransitionName();
                if(transitionName != null) {
                    transaction.addSharedElement(v, "usb_ap_detail");
                    transaction.hide(mainFragment);
                    // target goes into the same pages container that holds the main fragment.
                    transaction.add(R.id.usb_ap_pages, target);
                    transaction.setPrimaryNavigationFragment(target);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return;
                }

                // A view without a transition name cannot serve as a shared element, so the call
                // fails here and nothing is committed.
                throw new IllegalArgumentException("Unique transitionNames are required for all sharedElements");
            }
        }
    }

    /**
     * Works out which attached USB device the screen should show. The activity finishes when that
     * device is gone; otherwise the view model is updated if the device changed, and the one-time
     * battery notice is shown.
     */
    public final void refreshDeviceState() {
        if(this.isFinishing()) {
            return;
        }

        UsbApState status = UsbApStateHolder.state.getValue();
        String activeDeviceName;
        // The running device counts only if a status exists, its state is active and its name is
        // non-empty; in every other case activeDeviceName is null.
        if(status == null || (activeDeviceName = status.deviceName) == null || !status.status.isActive() || activeDeviceName.length() <= 0) {
            activeDeviceName = null;
        }

        String selectedName = this.getViewModel().getSelectedAdapterName();
        if(selectedName == null) {
            selectedName = this.savedAdapterName;
        }
        String requestedName = this.getIntent().getStringExtra("usbApDeviceName");
        Iterable devices = UsbAdapters.findSupported(this);
        ArrayList deviceNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(devices, 10));
        for(UsbDevice device: (Iterable<UsbDevice>)devices) {
            deviceNames.add(device.getDeviceName());
        }

        // The same order as for targetName: active, then requested, then selected.
        String expectedName = activeDeviceName == null ? (requestedName == null ? selectedName : requestedName) : activeDeviceName;
        Map deviceCache = UsbAdapters.registry;
        // Prefer the running device, then the one from the intent, then the saved or first available one.
        String targetName;
        // A running device wins outright, even when it is no longer listed, in which case the
        // result is null. Otherwise requested "b" is chosen when it is attached. With no
        // selection, the first listed device is chosen, or null when nothing is attached.
        if(activeDeviceName != null) {
            targetName = deviceNames.contains(activeDeviceName) ? activeDeviceName : null;
        }
        else if(requestedName != null && deviceNames.contains(requestedName)) {
            targetName = requestedName;
        }
        else if(selectedName == null) {
            targetName = (String)CollectionsKt.firstOrNull(deviceNames);
        }
        else if(deviceNames.contains(selectedName)) {
            targetName = selectedName;
        }
        else {
            targetName = null;
        }

        // Finds the UsbDevice object whose name equals targetName; found stays null when none
        // matches.
        Iterator iterator = devices.iterator();
        Object found = null;
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }

            Object candidate = iterator.next();
            if(Intrinsics.areEqual(((UsbDevice)candidate).getDeviceName(), targetName)) {
                found = candidate;
                break;
            }
        }

        UsbDevice usbDevice = (UsbDevice)found;
        // If a session is running, its job is cancelled and the service is stopped with
        // "USER_STOP" before the activity shows a long toast and finishes.
        if(usbDevice == null || (expectedName != null) && !deviceNames.contains(expectedName)) {
            if(this.getViewModel().session.getValue() != null) {
                Job job = this.getViewModel().job;
                if(job != null) {
                    job.cancel(null);
                }

                UsbApService.stop("USER_STOP");
            }

            Toast.makeText(this, R.string.usb_ap_device_removed, 1).show();
            this.finish();
            return;
        }

        UsbApViewModel model = this.getViewModel();
        MutableLiveData configValue = model.config;
        UsbDevice currentDevice = (UsbDevice)model.deviceSelection.getValue();
        String currentName = currentDevice != null ? currentDevice.getDeviceName() : null;
        // The device counts as changed when its name, vendor id or product id differs. When
        // currentDevice is null, currentName is null, so the first test decides before
        // currentDevice is used.
        if(!Intrinsics.areEqual(currentName, usbDevice.getDeviceName()) || currentDevice.getVendorId() != usbDevice.getVendorId() || currentDevice.getProductId() != usbDevice.getProductId()) {
            UsbApConfig shownConfig = (UsbApConfig)configValue.getValue();
            UsbApConfig defaultConfig = model.defaultConfig;
            UsbApConfig pendingConfig = model.pendingConfig;
            UsbApConfig updatedConfig;
            if(pendingConfig != null) {
                // If the pending range equals the shown range and a default exists, the pending
                // config takes the default range. For example, shown 10–20, pending 10–20 and
                // default 50–60 give 50–60, while a pending range of 30–40 stays 30–40. Either way
                // the result is bound to the new vendor and product ids.
                boolean matchesShown = shownConfig != null && pendingConfig.rangeStart == shownConfig.rangeStart && pendingConfig.rangeEnd == shownConfig.rangeEnd;
                updatedConfig = (defaultConfig != null && matchesShown ? pendingConfig.withRange(defaultConfig.rangeStart, defaultConfig.rangeEnd) : pendingConfig).withDevice(usbDevice.getVendorId(), usbDevice.getProductId());
            }
            else {
                updatedConfig = null;
            }
            model.pendingConfig = updatedConfig;
            model.deviceSelection.setValue(usbDevice);
            UsbApConfig resolvedConfig = defaultConfig != null ? model.resolveConfig(defaultConfig) : null;
            // The config is replaced only when the resolved one differs from the shown one, so an
            // unchanged config is not published again.
            if(resolvedConfig != null && !resolvedConfig.equals(shownConfig)) {
                configValue.setValue(resolvedConfig);
            }
        }

        // The device has now been applied, so later lookups take the selection from the view model
        // rather than the restored name.
        this.savedAdapterName = null;
        // The notice keeps appearing until the preference "battery_notice_shown" is true; this
        // method never sets that flag. The isShowing check stops repeated refreshes, such as on
        // each resume, from stacking copies of the dialog.
        if(!((SharedPreferences)this.preferences.getValue()).getBoolean("battery_notice_shown", false)) {
            Dialog dialog = this.noticeDialog;
            if(dialog == null || !dialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
                builder.setTitle(R.string.usb_ap_notice_title);
                builder.setMessage(R.string.usb_ap_notice_message);
                builder.setPositiveButton(R.string.i_got_it, new DialogClickListener(5, this));
                this.noticeDialog = builder.show();
            }
        }
    }
}
