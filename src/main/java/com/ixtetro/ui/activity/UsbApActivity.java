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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.ixtetro.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.ActivityBinding;
import unnamed.ArgumentErrors;
import unnamed.BackCallback;
import unnamed.BackPressDispatcher;
import unnamed.BackPressHelper;
import unnamed.BackStackListener;
import unnamed.BaseActivity;
import unnamed.ClassReflection;
import unnamed.ClickListener;
import unnamed.CollectionUtils;
import unnamed.CommonUtils;
import unnamed.ContextHelper;
import unnamed.CoroutineBlock;
import unnamed.CoroutineTask;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.ErrorHelper;
import unnamed.IterableUtils;
import unnamed.LazyValue;
import unnamed.LifecycleScopes;
import unnamed.ObjectEquality;
import unnamed.ObservableValue;
import unnamed.ObserverAdapter;
import unnamed.PopBackStackOperation;
import unnamed.PreferencesProvider;
import unnamed.ResultCallback;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.SimpleAlertDialog;
import unnamed.SimpleCallback;
import unnamed.SnackbarUtils;
import unnamed.StateObserver;
import unnamed.StringConcat;
import unnamed.ThemeHelper;
import unnamed.TransitionImpl;
import unnamed.TransitionSupport;
import unnamed.UsbApConfig;
import unnamed.UsbApConfigFragment;
import unnamed.UsbApDevicesFragment;
import unnamed.UsbApMainFragment;
import unnamed.UsbApService;
import unnamed.UsbApState;
import unnamed.UsbApStatus;
import unnamed.UsbApViewModel;
import unnamed.UsbBroadcastReceiver;
import unnamed.UsbDevices;
import unnamed.ViewCompatState;
import unnamed.ViewInsetsCompat;
import unnamed.ViewModelLazyDelegate;
import unnamed.ViewModelProducer;
import unnamed.WindowHelper;

public final class UsbApActivity extends BaseActivity {
    public static final int DEFAULT_TAB_INDEX;

    public ActivityBinding binding;
    public UsbApState connectionState;
    public final ViewModelLazyDelegate viewModel;
    public final LazyValue preferences;
    public final ResultLauncher permissionLauncher;
    public final ResultLauncher settingsLauncher;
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
    public final UsbBroadcastReceiver usbReceiver;
    /**
     * Battery notice dialog built by refreshDeviceState. It is kept so a second copy is not shown
     * while it is visible, and so onDestroy can dismiss it.
     */
    public SimpleAlertDialog noticeDialog;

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
        this.connectionState = UsbApState.STOPPED;
        ViewModelProducer factoryProducer = new ViewModelProducer(this, 0);
        this.viewModel = new ViewModelLazyDelegate(ClassReflection.getKotlinClass(UsbApViewModel.class), new ViewModelProducer(this, 1), factoryProducer, new ViewModelProducer(this, 2));
        this.preferences = new LazyValue(new PreferencesProvider(19, this));
        this.permissionLauncher = (ResultLauncher) super.registerForActivityResult(new ResultContract(6), new ResultCallback(22, this));
        this.settingsLauncher = (ResultLauncher) super.registerForActivityResult(new ResultContract(5), new SimpleCallback(19));
        this.usbReceiver = new UsbBroadcastReceiver(5, this);
    }

    /**
     * Shows the message on the coordinator root. It throws through throwUninitialized if called
     * before onCreate has set binding.
     */
    public final void showSnackbar(int textId) {
        ActivityBinding activityBinding = this.binding;
        if (activityBinding == null) {
            ObjectEquality.throwUninitialized("binding");
            throw null;
        }
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) activityBinding.root;
        coordinatorLayout.getClass();
        SnackbarUtils.show(coordinatorLayout, textId);
    }

    /**
     * Picks the title from the type of the fragment in the fragment manager's A field. The config
     * fragment gives the config title, the devices fragment gives the devices title, and any other
     * fragment or none gives the general USB AP title.
     */
    public final void updateToolbarTitle() {
        int titleRes;
        Fragment currentFragment = this.getSupportFragmentManager().A;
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

        ObjectEquality.throwUninitialized("binding");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that everything created during creation
        // uses it.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        WindowHelper.setup(this.getWindow());
        View view = this.getLayoutInflater().inflate(R.layout.activity_usb_ap, null, false);
        // id follows the view currently being looked up, so the error at the end names the missing
        // toolbar or the missing pages container.
        int id = R.id.toolbar;
        MaterialToolbar materialToolbar = (MaterialToolbar)CommonUtils.findChildViewById(view, R.id.toolbar);
        if(materialToolbar != null) {
            id = R.id.usb_ap_pages;
            if(((FragmentContainerView)CommonUtils.findChildViewById(view, R.id.usb_ap_pages)) != null) {
                this.binding = new ActivityBinding(7, ((CoordinatorLayout)view), materialToolbar);
                this.setContentView(((CoordinatorLayout)view));
                ActivityBinding rootBinding = this.binding;
                if(rootBinding != null) {
                    SimpleCallback insetsListener = new SimpleCallback(18);
                    WeakHashMap viewStates = ViewCompatState.views;
                    ViewInsetsCompat.setOnApplyWindowInsetsListener(((CoordinatorLayout)rootBinding.root), insetsListener);
                    // Null on a first launch; after recreation it holds the name that
                    // onSaveInstanceState stored.
                    this.savedAdapterName = savedInstanceState == null ? null : savedInstanceState.getString("selected_usb_adapter");
                    IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    // This registration is matched by unregisterReceiver in onDestroy; the two
                    // must stay paired.
                    ContextHelper.registerReceiver(this, this.usbReceiver, intentFilter, 4);
                    // refreshDeviceState can finish the activity when no usable device is
                    // attached, so no fragment is added in that case.
                    this.refreshDeviceState();
                    if(this.isFinishing()) {
                        return;
                    }

                    FragmentManager fragmentManager = this.getSupportFragmentManager();
                    // The main fragment is added only when the A field is empty, so fragments
                    // restored after recreation are not added a second time.
                    if(fragmentManager.A == null) {
                        UsbApMainFragment mainFragment = new UsbApMainFragment();
                        BackStackRecord transaction = new BackStackRecord(fragmentManager);
                        transaction.p = true;
                        transaction.doAddOp(R.id.usb_ap_pages, mainFragment, null, 1);
                        transaction.p(mainFragment);
                        transaction.h();
                    }

                    BackStackListener backStackListener = new BackStackListener(1, this);
                    fragmentManager.o.add(backStackListener);
                    // Sets the title once for the fragment that is present now.
                    this.updateToolbarTitle();
                    ActivityBinding toolbarBinding = this.binding;
                    if(toolbarBinding != null) {
                        ((MaterialToolbar)toolbarBinding.toolbar).setNavigationOnClickListener(new ClickListener(25, this));
                        BackPressDispatcher dispatcher = this.getOnBackPressedDispatcher();
                        dispatcher.getClass();
                        BackCallback backCallback = new BackCallback(9, this, fragmentManager);
                        BackPressHelper.addCallback(dispatcher, this, true, backCallback);
                        ObservableValue errors = this.getViewModel().errors;
                        StateObserver errorsObserver = new StateObserver(this, 1);
                        errors.observe(this, new ObserverAdapter(8, errorsObserver));
                        ObservableValue notices = this.getViewModel().notices;
                        StateObserver noticesObserver = new StateObserver(this, 2);
                        notices.observe(this, new ObserverAdapter(8, noticesObserver));
                        // UsbApService.state is a static value shared with the service; observing
                        // it with this activity as owner ties the observer to this activity's
                        // lifecycle.
                        ObservableValue serviceState = UsbApService.state;
                        StateObserver serviceStateObserver = new StateObserver(this, 0);
                        serviceState.observe(this, new ObserverAdapter(8, serviceStateObserver));
                        CommonUtils.launch(LifecycleScopes.of(this), null, null, new CoroutineBlock(this, null, 3), 3);
                        return;
                    }
                    ObjectEquality.throwUninitialized("binding");
                    throw null;
                }
                ObjectEquality.throwUninitialized("binding");
                throw null;
            }
        }

        // Reached only when the toolbar or the pages container is missing from the inflated
        // layout; binding stays unset.
        ErrorHelper.nullPointer("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        // Undoes the registration made in onCreate; the notice dialog is dismissed as well so it
        // does not outlive the window.
        this.unregisterReceiver(this.usbReceiver);
        SimpleAlertDialog dialog = this.noticeDialog;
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
     * Pops the top back-stack entry only when target is still the fragment in the A field and the
     * activity is not finishing. A late request from a fragment that is no longer on top therefore
     * pops nothing.
     */
    public final void popFragment(Fragment target) {
        target.getClass();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if(!this.isFinishing() && !fragmentManager.S() && fragmentManager.A == target) {
            fragmentManager.z(new PopBackStackOperation(fragmentManager, -1, 0), false);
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
        if(!this.transitionStarted && !this.isFinishing() && !fragmentManager.S()) {
            Fragment currentFragment = fragmentManager.A;
            UsbApMainFragment mainFragment = currentFragment instanceof UsbApMainFragment ? ((UsbApMainFragment)currentFragment) : null;
            if(mainFragment != null) {
                this.transitionStarted = true;
                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                transaction.p = true;
                TransitionImpl transitionImpl = TransitionSupport.impl;
                WeakHashMap viewStates = ViewCompatState.views;
                String transitionName = v.getTransitionName();
                if(transitionName != null) {
                    // The source list n and the target list o are created together, so o exists
                    // whenever n does.
                    if(transaction.n == null) {
                        transaction.n = new ArrayList();
                        transaction.o = new ArrayList();
                    }
                    else {
                        // A repeated source name or target name fails through ArgumentErrors.fail
                        // and returns without committing the transaction.
                        if(transaction.o.contains("usb_ap_detail")) {
                            ArgumentErrors.fail("A shared element with the target name \'usb_ap_detail\' has already been added to the transaction.");
                            return;
                        }
                        if(transaction.n.contains(transitionName)) {
                            ArgumentErrors.fail(StringConcat.join("A shared element with the source name \'", transitionName, "\' has already been added to the transaction."));
                            return;
                        }
                    }

                    transaction.n.add(transitionName);
                    transaction.o.add("usb_ap_detail");
                    transaction.k(mainFragment);
                    // target goes into the same pages container that holds the main fragment.
                    transaction.doAddOp(R.id.usb_ap_pages, target, null, 1);
                    transaction.p(target);
                    transaction.c(null);
                    transaction.f();
                    return;
                }

                // A view without a transition name cannot serve as a shared element, so the call
                // fails here and nothing is committed.
                ArgumentErrors.fail("Unique transitionNames are required for all sharedElements");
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

        UsbApStatus status = (UsbApStatus)UsbApService.state.get();
        String activeDeviceName;
        // The running device counts only if a status exists, its state is active and its name is
        // non-empty; in every other case activeDeviceName is null.
        if(status == null || (activeDeviceName = status.deviceName) == null || !status.state.isActive() || activeDeviceName.length() <= 0) {
            activeDeviceName = null;
        }

        String selectedName = this.getViewModel().getSelectedAdapterName();
        if(selectedName == null) {
            selectedName = this.savedAdapterName;
        }
        String requestedName = this.getIntent().getStringExtra("usbApDeviceName");
        Iterable devices = UsbDevices.list(this);
        ArrayList deviceNames = new ArrayList(IterableUtils.collectionSizeOrDefault(10, devices));
        for(UsbDevice device: (Iterable<UsbDevice>)devices) {
            deviceNames.add(device.getDeviceName());
        }

        // The order here is active, then selected, then requested, which differs from the order
        // used for targetName. For example, with no service running, saved selection "a" no longer
        // attached and requested "b" attached, targetName becomes "b", but expectedName is "a", so
        // the check further down finishes the activity.
        String expectedName = activeDeviceName == null ? (selectedName == null ? requestedName : selectedName) : activeDeviceName;
        Map deviceCache = UsbDevices.cache;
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
            targetName = (String)CollectionUtils.firstOrNull(deviceNames);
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
            if(ObjectEquality.areEqual(((UsbDevice)candidate).getDeviceName(), targetName)) {
                found = candidate;
                break;
            }
        }

        UsbDevice usbDevice = (UsbDevice)found;
        // If a session is running, its job is cancelled and the service is stopped with
        // "USER_STOP" before the activity shows a long toast and finishes.
        if(usbDevice == null || (expectedName != null) && !deviceNames.contains(expectedName)) {
            if(this.getViewModel().session.get() != null) {
                CoroutineTask job = this.getViewModel().job;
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
        ObservableValue configValue = model.config;
        UsbDevice currentDevice = (UsbDevice)model.currentDevice.get();
        String currentName = currentDevice != null ? currentDevice.getDeviceName() : null;
        // The device counts as changed when its name, vendor id or product id differs. When
        // currentDevice is null, currentName is null, so the first test decides before
        // currentDevice is used.
        if(!ObjectEquality.areEqual(currentName, usbDevice.getDeviceName()) || currentDevice.getVendorId() != usbDevice.getVendorId() || currentDevice.getProductId() != usbDevice.getProductId()) {
            UsbApConfig shownConfig = (UsbApConfig)configValue.get();
            UsbApConfig defaultConfig = model.defaultConfig;
            UsbApConfig pendingConfig = model.pendingConfig;
            UsbApConfig updatedConfig;
            if(pendingConfig != null) {
                // If the pending range equals the shown range and a default exists, the pending
                // config takes the default range. For example, shown 10–20, pending 10–20 and
                // default 50–60 give 50–60, while a pending range of 30–40 stays 30–40. Either way
                // the result is bound to the new vendor and product ids.
                boolean matchesShown = shownConfig != null && pendingConfig.rangeStart == shownConfig.rangeStart && pendingConfig.rangeEnd == shownConfig.rangeEnd;
                updatedConfig = (defaultConfig != null && matchesShown ? UsbApConfig.copy(pendingConfig, null, defaultConfig.rangeStart, defaultConfig.rangeEnd, 3) : pendingConfig).withDevice(usbDevice.getVendorId(), usbDevice.getProductId());
            }
            else {
                updatedConfig = null;
            }
            model.pendingConfig = updatedConfig;
            model.deviceSelection.set(usbDevice);
            UsbApConfig resolvedConfig = defaultConfig != null ? model.resolveConfig(defaultConfig) : null;
            // The config is replaced only when the resolved one differs from the shown one, so an
            // unchanged config is not published again.
            if(resolvedConfig != null && !resolvedConfig.equals(shownConfig)) {
                configValue.set(resolvedConfig);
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
                DialogBuilder builder = new DialogBuilder(this, 0);
                builder.setTitle(R.string.usb_ap_notice_title);
                builder.setMessage(R.string.usb_ap_notice_message);
                builder.setPositiveButton(R.string.i_got_it, new DialogClickListener(5, this));
                this.noticeDialog = builder.show();
            }
        }
    }
}
