/*
 * Drives the USB access-point feature end to end under Robolectric: fake adapters are registered
 * with the shadow UsbManager, the UsbApActivity screen and the UsbApFragment card are built, and
 * the service is started by hand once the permission answer has been sent. The session moves
 * forward on background work, so tests poll UsbApStateHolder.state and
 * UsbApGlobals.pendingPermission through until(), idling the main looper between tries. setUp
 * clears the holder and the view-model factory's static so each test begins with no session.
 * tearDown stops any session and waits for it to end before destroying the service. startAp runs
 * the bind, toggle, permission grant and start command in sequence, and most tests begin from it.
 */
package com.ixtetro.ui

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import com.ixtetro.R
import com.ixtetro.log.AppHolder
import com.ixtetro.ui.activity.UsbApActivity
import com.ixtetro.ui.activity.UsbApAttachActivity
import com.ixtetro.ui.fragment.card.UsbApFragment
import com.ixtetro.ui.receiver.UsbApPermissionReceiver
import com.ixtetro.ui.service.UsbApService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.devourer.Air
import unnamed.UsbApDevicesFragment
import unnamed.UsbApGlobals
import unnamed.UsbApMainFragment
import unnamed.UsbApPhase
import unnamed.UsbApState
import unnamed.UsbApStateHolder

@RunWith(RobolectricTestRunner::class)
class UsbApTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system UsbManager: adapter() adds devices to it, with or without access
     * granted, and tests remove devices from it before broadcasting a detach.
     */
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))
    /**
     * Default preferences, where the config page saves usb_ap_ssid and where the battery notice
     * flag and the channel are read from.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Set only by startAp and startApExpectingFailure, so it stays null in tests that never create
     * the service, and tearDown's destroy is then skipped.
     */
    private var service: ServiceController<UsbApService>? = null

    @Before
    fun setUp() {
        AppHolder.init(app)
        // the factory keeps the first test's Application in a static
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        // Clears any session state an earlier test left in the holder, so until() checks and
        // state() start from null.
        UsbApStateHolder.state.value = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Marks the battery notice as already seen, so screen() opens no dialog;
        // screenPicksTheDeviceAndNavigatesItsPages removes the flag to test that dialog.
        prefs.edit().putBoolean("battery_notice_shown", true).commit()
    }

    @After
    fun tearDown() {
        // Runs even when no session was started: the check below counts a null state as done, so
        // tearDown then returns at once.
        UsbApService.stop("USER_STOP")
        until("no session") { UsbApStateHolder.state.value?.status?.isActive() != true }
        // Destroys the service only if the test created one.
        service?.destroy()
    }

    /**
     * Registers a fake adapter and returns it. Calling it again with the same name updates that
     * device. name is the path the screen looks up through usbApDeviceName, product decides
     * whether the tests expect the adapter to be supported, and permitted sets whether access is
     * already granted.
     */
    private fun adapter(name: String = "/dev/bus/usb/001/002", product: Int = 0x8812, permitted: Boolean = false): UsbDevice =
        UsbDevice.Builder(name, 0x0bda, product, 0, 0, 0, "Realtek", "Wi-Fi", "1.0", arrayOf(), null,
            false, false, false, false, false).build(IUsbSerialReader.Default()).also { usb.addOrUpdateUsbDevice(it, permitted) }

    /**
     * Polls check and fails after 20 seconds, with the current session status in the message; the
     * deadline is tested before each idle, so a condition that never comes true fails instead of
     * hanging.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out: $what " + UsbApStateHolder.state.value?.status, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time to publish before the next check.
            Thread.sleep(10)
        }
    }

    /**
     * A null deviceName leaves the choice of adapter to the screen, as the first screen() call in
     * screenPicksTheDeviceAndNavigatesItsPages shows.
     */
    private fun screen(deviceName: String? = null): UsbApActivity = Robolectric.buildActivity(UsbApActivity::class.java,
        Intent(app, UsbApActivity::class.java).putExtra("usbApDeviceName", deviceName)).setup().get()

    private fun title(screen: UsbApActivity) = screen.findViewById<MaterialToolbar>(R.id.toolbar).title.toString()

    /**
     * Throws if no state has been published, so call it only after until() has seen a session.
     */
    private fun state() = UsbApStateHolder.state.value!!

    /** The screen's start button, the user granting USB access, the system starting the service. */
    private fun startAp(device: UsbDevice = adapter()): UsbApActivity {
        // Registers the service's binder with the shadow app before the screen is built, so the
        // screen's bind reaches this instance and not an unbound stub.
        service = Robolectric.buildService(UsbApService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UsbApService::class.java), it.get().onBind(null))
        }
        val screen = screen(device.deviceName)
        screen.findViewById<View>(R.id.usb_ap_toggle).performClick()
        // The toggle makes the app ask for USB access and publish a pending request whose token
        // becomes part of the answer's URI.
        until("permission asked") { UsbApGlobals.pendingPermission != null }
        // Rebuilds the intent the app wrapped in its PendingIntent (same action, data and class).
        // With FLAG_NO_CREATE the lookup returns the app's existing PendingIntent, or null if none
        // matches.
        val request = Intent("com.ixtetro.USB_AP_PERMISSION", Uri.parse("usbap://" + UsbApGlobals.pendingPermission!!.token))
            .setClass(app, UsbApPermissionReceiver::class.java)
        val answer = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // Grants access in the shadow before the answer is sent, so the service sees a permitted
        // device once it starts.
        usb.addOrUpdateUsbDevice(device, true)
        // Fills in the extras the system adds to a USB permission answer: the device and a granted
        // flag.
        answer.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Robolectric records startService without running it, so the recorded intent is handed to
        // the service by hand as start id 1.
        until("service started") { shadowOf(app).peekNextStartedService() != null }
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        until("running") { UsbApStateHolder.state.value?.status == UsbApPhase.RUNNING }
        return screen
    }

    @Test
    fun attachingASupportedAdapterOpensItsScreen() {
        val device = adapter()
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        // Exactly one activity must handle the attach intent, and its meta-data must name the
        // device filter.
        val handler = app.packageManager.queryIntentActivities(attached, PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(R.xml.usb_device_filter, handler.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val activity = Robolectric.buildActivity(UsbApAttachActivity::class.java, attached.setClassName(app, handler.name)).setup().get()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(UsbApActivity::class.java.name, opened.component!!.className)
        assertEquals(device.deviceName, opened.getStringExtra("usbApDeviceName"))
        // The attach activity only forwards to the screen and then finishes.
        assertTrue(activity.isFinishing)

        // an adapter the driver does not support opens nothing
        val other = adapter("/dev/bus/usb/001/009", product = 0x1234)
        // An adapter the tests expect to be unsupported: the attach activity still finishes, but
        // starts nothing.
        val second = Robolectric.buildActivity(UsbApAttachActivity::class.java,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other)).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
        assertTrue(second.isFinishing)
    }

    @Test
    fun screenPicksTheDeviceAndNavigatesItsPages() {
        // Removes the flag so the first screen shows the battery notice.
        prefs.edit().remove("battery_notice_shown").commit()
        adapter("/dev/bus/usb/001/002")
        val requested = adapter("/dev/bus/usb/001/003", product = 0xb812)
        // With no name requested, the screen picks /dev/bus/usb/001/002 out of the two registered
        // adapters.
        assertEquals("/dev/bus/usb/001/002", screen().getViewModel().getSelectedAdapterName())
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the notice stores the flag, so the next screen opens without a dialog.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("battery_notice_shown", false))

        val screen = screen(requested.deviceName)
        assertEquals(requested.deviceName, screen.getViewModel().getSelectedAdapterName())
        assertNull(screen.noticeDialog)
        // a saved adapter that is gone gives way to the requested one
        val restored = Robolectric.buildActivity(UsbApActivity::class.java, Intent(app, UsbApActivity::class.java)
            .putExtra("usbApDeviceName", requested.deviceName)).setup(Bundle().apply { putString("selected_usb_adapter", "/dev/bus/usb/001/007") }).get()
        assertEquals(requested.deviceName, restored.getViewModel().getSelectedAdapterName())
        // The main page is the start; each page sets the toolbar title, and back returns to the
        // main title.
        assertTrue(screen.supportFragmentManager.primaryNavigationFragment is UsbApMainFragment)
        assertEquals(app.getString(R.string.usb_ap_title), title(screen))
        screen.findViewById<View>(R.id.usb_ap_open_config).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.usb_ap_config_title), title(screen))
        screen.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.usb_ap_title), title(screen))
        screen.findViewById<View>(R.id.usb_ap_open_devices).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.supportFragmentManager.primaryNavigationFragment is UsbApDevicesFragment)
        assertEquals(app.getString(R.string.usb_ap_devices), title(screen))

        // Unplugging is the shadow removal followed by the detach broadcast; the screen for that
        // adapter finishes and shows a toast.
        usb.removeUsbDevice(requested)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, requested))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.usb_ap_device_removed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configPageSavesOnlyAValidConfig() {
        val screen = screen(adapter().deviceName)
        screen.findViewById<View>(R.id.usb_ap_open_config).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A five-character passphrase is refused: the page stays open and nothing is saved.
        screen.findViewById<EditText>(R.id.usb_ap_passphrase).setText("short")
        screen.findViewById<View>(R.id.usb_ap_save).performClick()
        assertEquals(app.getString(R.string.usb_ap_config_title), title(screen))
        // A valid SSID and passphrase close the page and reach both the view model and the prefs.
        screen.findViewById<EditText>(R.id.usb_ap_ssid).setText("Lab AP")
        screen.findViewById<EditText>(R.id.usb_ap_passphrase).setText("long enough")
        screen.findViewById<View>(R.id.usb_ap_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.usb_ap_title), title(screen))
        assertEquals("Lab AP", screen.getViewModel().config.value!!.ssid)
        assertEquals("Lab AP", prefs.getString("usb_ap_ssid", null))
    }

    @Test
    fun startRunsTheDriverAndShowsTheAccessPoint() {
        // The card is hosted before the start, so it sees the session begin.
        val card = hostCard()
        val screen = startAp()
        // The foreground notification uses the usb-ap channel and has a single stop action.
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("usb-ap", notification.channelId)
        assertEquals(app.getString(R.string.usb_ap_stop), notification.actions.single().title)
        assertEquals(screen.getViewModel().config.value!!.ssid, state().ssid)
        assertTrue(screen.findViewById<TextView>(R.id.usb_ap_status).text.contains(state().ssid))
        // The card shows the SSID, and its parent changes from hidden to visible.
        assertEquals(state().ssid, card.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(View.VISIBLE, (card.parent as View).visibility)

        // While running, the same toggle stops the session with the user-stop reason.
        screen.findViewById<View>(R.id.usb_ap_toggle).performClick()
        until("stopped") { state().status == UsbApPhase.STOPPED }
        assertEquals("USER_STOP", state().reason)
        until("out of the foreground") { shadowOf(service!!.get()).isForegroundStopped }
    }

    @Test
    fun deniedPermissionStartsNothing() {
        val screen = screen(adapter().deviceName)
        screen.findViewById<View>(R.id.usb_ap_toggle).performClick()
        until("permission asked") { UsbApGlobals.pendingPermission != null }
        val token = UsbApGlobals.pendingPermission!!.token
        // Answers with an ordinary broadcast that has the grant flag false; the pending request is
        // then cleared and the view model posts the denial notice.
        app.sendBroadcast(Intent("com.ixtetro.USB_AP_PERMISSION", Uri.parse("usbap://$token"))
            .setClass(app, UsbApPermissionReceiver::class.java).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        until("answered") { UsbApGlobals.pendingPermission == null }
        assertEquals(R.string.usb_ap_permission_denied, screen.getViewModel().notices.value)
        // A denial must start no service.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun clientsComeFromTheDriverAndCanBeBlockedOrDisconnected() {
        val screen = startAp()
        // Air.associate returns the key under which the client appears in the state's clients map;
        // that entry's value lists the key, the MAC and the name.
        val phone = Air.associate("02:00:00:00:00:01", "phone")
        val laptop = Air.associate("02:00:00:00:00:02", "laptop")
        until("two clients") { state().clients.size == 2 }
        assertEquals(listOf(phone, "02:00:00:00:00:01", "phone"), state().clients[phone])
        screen.findViewById<View>(R.id.usb_ap_open_devices).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = screen.findViewById<android.view.ViewGroup>(R.id.usb_ap_client_list)
        assertEquals(2, rows.childCount)

        // Blocks the phone. Afterwards the phone can no longer associate, so associate returns
        // null.
        rows.getChildAt(0).findViewById<View>(R.id.usb_ap_client_block).performClick()
        until("one client") { state().clients.size == 1 }
        assertNull(Air.associate("02:00:00:00:00:01", "phone"))
        // After the phone's row is gone, the laptop is row 0; disconnecting it removes it without
        // a block, so it can associate again.
        rows.getChildAt(0).findViewById<View>(R.id.usb_ap_client_disconnect).performClick()
        until("no client") { state().clients.isEmpty() }
        assertNotNull(Air.associate("02:00:00:00:00:02", "laptop"))
    }

    @Test
    fun notificationStopAndUnplugEndTheSession() {
        startAp()
        // Takes the notification's stop PendingIntent and delivers its saved intent by hand as
        // start id 2, as the system would when the action is tapped.
        val stop = shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent
        service!!.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        until("stopped") { state().status == UsbApPhase.STOPPED }
        assertEquals("USER_STOP", state().reason)
        // Destroys this service before startAp creates a new one for the second half.
        service!!.destroy()

        val device = adapter()
        startAp(device)
        usb.removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Unplugging a running adapter ends the session as FAILED rather than STOPPED.
        until("failed") { state().status == UsbApPhase.FAILED }
        assertEquals("USB_DEVICE_DISCONNECTED", state().reason)
    }

    @Test
    fun driverRefusingTheConfigFailsTheStart() {
        // Stores channel 200 before the start; the test expects the driver to refuse it and the
        // start to fail with reason FAILURE and an error posted.
        prefs.edit().putInt("usb_ap_channel", 200).commit()
        val screen = startApExpectingFailure()
        assertEquals("FAILURE", state().reason)
        assertNotNull(screen.getViewModel().errors.value)
    }

    /**
     * Like startAp, but access is granted from the beginning and no start command is fed; it waits
     * only for FAILED.
     */
    private fun startApExpectingFailure(): UsbApActivity {
        val device = adapter(permitted = true)
        service = Robolectric.buildService(UsbApService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UsbApService::class.java), it.get().onBind(null))
        }
        val screen = screen(device.deviceName)
        screen.findViewById<View>(R.id.usb_ap_toggle).performClick()
        until("failed") { UsbApStateHolder.state.value?.status == UsbApPhase.FAILED }
        return screen
    }

    private fun hostCard(): View {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val card = UsbApFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, card).commitNow()
        // The card's parent is the view whose visibility the tests check.
        return card.requireView()
    }

    @Test
    fun cardShowsWithAnAdapterAndOpensTheScreen() {
        val view = hostCard()
        val parent = view.parent as View
        // With no adapter attached, the card stays hidden.
        assertEquals(View.GONE, parent.visibility)
        val device = adapter()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, parent.visibility)
        assertEquals(app.getString(R.string.usb_ap_phase_stopped), view.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.clients).visibility)

        // Setting a running state directly, with no service, is enough for the card: it shows the
        // SSID and a one-client summary.
        UsbApStateHolder.state.value = UsbApState(UsbApPhase.RUNNING, 1L, "Lab AP", null, null,
            mapOf("192.168.42.10" to listOf("192.168.42.10", "m", "n")), device.deviceName)
        assertEquals("Lab AP", view.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(app.getString(R.string.usb_ap_card_summary, 1), view.findViewById<TextView>(R.id.clients).text.toString())

        view.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(UsbApActivity::class.java.name, opened.component!!.className)
        // Clears the hand-set running state: no service exists to stop it, and tearDown waits
        // until the state is no longer active.
        UsbApStateHolder.state.value = null
    }
}
