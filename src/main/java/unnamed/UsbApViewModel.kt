/*
 * Holds the USB access point screen's choices (selected adapter, saved and pending config) and
 * drives a session with UsbApService. start() runs one coroutine: it asks for USB permission if
 * the app lacks it, starts the service in the foreground, waits for the bind and then hands the
 * service a request together with a callback. attach() rebinds without a callback when the state
 * holder reports an active phase. The callback unbinds once STOPPED or FAILED arrives, and on
 * FAILED it posts the reason and message to errors. The fields connection, session and
 * UsbApGlobals.pendingPermission are the state these steps share.
 */
package unnamed

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.ixtetro.R
import com.ixtetro.ui.receiver.UsbApPermissionReceiver
import com.ixtetro.ui.service.UsbApService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume

/** The USB AP screen's model: the chosen adapter and config, and the session with UsbApService. */
class UsbApViewModel(application: Application) : AndroidViewModel(application) {
    /** Messages of failed sessions. */
    @JvmField val errors = MutableLiveData<String?>()
    /** Notices, as string resources. */
    @JvmField val notices = MutableLiveData<Int?>()
    /** The bound service. */
    @JvmField val session = MutableLiveData<UsbApBinder?>()
    /** The start in progress: permission, then the service. */
    @JvmField var job: Job? = null
    /** The config shown, bound to the selected adapter. */
    @JvmField val config = MutableLiveData<UsbApConfig?>()
    /**
     * The adapter picked on screen, null until one is chosen. resolveConfig and start() both read
     * it.
     */
    @JvmField val deviceSelection = MutableLiveData<UsbDevice?>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(application)
    /** The saved config. */
    @JvmField var defaultConfig: UsbApConfig? = UsbApConfig.load(prefs)
    /** Edits on the config page not saved yet. */
    @JvmField var pendingConfig: UsbApConfig? = null
    /**
     * The one live binding. attach() skips binding while it is set, and unbind() releases it.
     */
    private var connection: ServiceConnection? = null

    fun getSelectedAdapterName(): String? = deviceSelection.value?.deviceName

    /** base bound to the selected adapter, or null while none is selected. */
    fun resolveConfig(base: UsbApConfig): UsbApConfig? =
        deviceSelection.value?.let { base.withDevice(it.vendorId, it.productId) }

    /**
     * Persists first, then makes this the default and drops pending edits. The last step rebinds
     * it to the adapter; with no adapter selected, config becomes null and start() returns early.
     */
    fun saveConfig(newConfig: UsbApConfig) {
        newConfig.save(prefs)
        defaultConfig = newConfig
        pendingConfig = null
        config.value = resolveConfig(newConfig)
    }

    /** Starts the access point on the selected adapter, asking for USB permission first when needed. */
    fun start() {
        val device = deviceSelection.value ?: return
        val apConfig = config.value ?: return
        // A second start() while the first coroutine is still running is ignored.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            val usbManager = app.getSystemService(UsbManager::class.java)!!
            // Permission is requested only when missing; a refusal posts a notice and ends the
            // coroutine before the service is touched.
            if (!usbManager.hasPermission(device) && !requestPermission(app, usbManager, device)) {
                notices.value = R.string.usb_ap_permission_denied
                return@launch
            }
            val intent = Intent(app, UsbApService::class.java)
            // The service is started as well as bound, so the later unbind() does not end it.
            ContextCompat.startForegroundService(app, intent)
            // bind() suspends until onServiceConnected. Only then is the request with the device
            // name and config sent, along with the callback that reports states.
            bind(intent, Context.BIND_AUTO_CREATE).start(UsbApRequest(device.deviceName, apConfig), callback)
        }
    }

    /** Joins the access point that runs already, e.g. when the screen is opened from its notification. */
    fun attach() {
        // Flags 0 rather than BIND_AUTO_CREATE, so the bind connects only to a service that
        // already exists.
        if (connection == null && UsbApStateHolder.state.value?.status?.isActive() == true) {
            viewModelScope.launch { bind(Intent(getApplication(), UsbApService::class.java), 0) }
        }
    }

    /**
     * Nothing is unbound here; for a session begun by start(), the callback unbinds once STOPPED
     * arrives.
     */
    fun stop() = UsbApService.stop("USER_STOP")

    private suspend fun requestPermission(app: Context, usbManager: UsbManager, device: UsbDevice): Boolean {
        // A fresh token gives each request a distinct data URI, so getBroadcast with request code
        // 0 creates a new PendingIntent instead of matching an earlier one.
        val pending = PendingUsbPermission(device, UUID.randomUUID().toString())
        // The slot holds one pending request; finally clears it even if the coroutine is cancelled
        // while awaiting.
        UsbApGlobals.pendingPermission = pending
        try {
            val intent = Intent("com.ixtetro.USB_AP_PERMISSION", Uri.parse("usbap://" + pending.token))
                .setClass(app, UsbApPermissionReceiver::class.java)
            // From API 31 a mutability flag is required; the mutable intent lets the system add
            // the grant result extras.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            usbManager.requestPermission(device, PendingIntent.getBroadcast(app, 0, intent, flags))
            return pending.result.await()
        } finally {
            UsbApGlobals.pendingPermission = null
        }
    }

    /**
     * onServiceConnected can fire again after a reconnect. The isActive check keeps the
     * continuation from being resumed twice, and later calls only update session.
     */
    private suspend fun bind(intent: Intent, flags: Int): UsbApBinder = suspendCancellableCoroutine { continuation ->
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as UsbApBinder
                session.value = binder
                if (continuation.isActive) continuation.resume(binder)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Only the session is cleared; connection stays stored, so the binding remains and
                // can reconnect.
                session.value = null
            }
        }
        // Stored before bindService, so unbind() can release the binding even if no connection
        // ever arrives.
        connection = serviceConnection
        getApplication<Application>().bindService(intent, serviceConnection, flags)
    }

    private fun unbind() {
        connection?.let { getApplication<Application>().unbindService(it) }
        connection = null
        session.value = null
    }

    /** Called on the service's thread with each state it publishes. */
    private val callback = object : UsbApCallback {
        override fun onStateChanged(state: Bundle) {
            // The status string comes from UsbApState.toBundle's name(); the !! assumes the key is
            // always present.
            val status = UsbApPhase.valueOf(state.getString("status")!!)
            if (status == UsbApPhase.STOPPED || status == UsbApPhase.FAILED) {
                // The callback runs on the service's thread, while LiveData values and unbind must
                // run on the main thread of viewModelScope.
                viewModelScope.launch {
                    if (status == UsbApPhase.FAILED) {
                        // Empty and missing parts are dropped. Reason "USB_DEVICE_DISCONNECTED"
                        // with an empty message gives just the reason; both present give "reason:
                        // message"; neither gives "".
                        errors.value = listOfNotNull(state.getString("reason"), state.getString("message"))
                            .filter { it.isNotEmpty() }.joinToString(": ")
                    }
                    unbind()
                }
            }
        }
    }

    override fun onCleared() {
        // Releases the binding when the screen's model is discarded, so the service is not left
        // bound to a dead model.
        unbind()
    }
}
