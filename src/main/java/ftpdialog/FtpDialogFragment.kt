/*
 * The dialog's life binds the FTP service: onCreate registers the stop receiver and binds
 * FTPService with the "address" argument. onServiceConnected registers this fragment as the
 * service's status listener. onStarted and onError then replace the dialog's message. onDestroy
 * undoes all of it with the same application context. Dismissing the dialog, from its button or
 * the stop broadcast, leads there.
 */
package ftpdialog

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixtetro.R
import com.ixtetro.ui.service.FTPService
import java.net.InetSocketAddress

/**
 * Runs the FTP server while it is shown: binds FTPService with the "address" argument, shows where
 * it serves or why it could not, and closes (unbinding, which stops the server) on its Stop button
 * or on the notification's Stop action.
 */
class FtpDialogFragment : DialogFragment(), FtpStatusListener, ServiceConnection {
    /**
     * FtpStatusListener asks for the dialog to act on; it is this fragment itself.
     */
    override val dialogFragment: DialogFragment get() = this
    private var service: FTPService? = null
    private val stopReceiver = object : BroadcastReceiver() {
        // Dismissing removes the fragment, which reaches onDestroy and unbinds the service.
        override fun onReceive(context: Context, intent: Intent) = dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used for both registering and binding, because unregistering
        // and unbinding must use the same context.
        val context = requireContext().applicationContext
        val filter = IntentFilter("com.ixtetro.action.STOP_FTP")
        // From Android 13 receivers can pass an export flag; RECEIVER_NOT_EXPORTED only accepts
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(stopReceiver, filter)
        }
        val intent = Intent(context, FTPService::class.java)
            .putExtra("address", requireArguments().getSerializable("address"))
        // BIND_AUTO_CREATE creates the service for this binding, so it runs while the binding
        // lasts.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.ftp_service_title)
        .setMessage(R.string.starting)
        .setNegativeButton(R.string.stop, null)
        .create()

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        service = (binder as FTPService.LocalBinder).service.also { it.statusListener = this }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service = null
    }

    override fun onStarted(address: InetSocketAddress) {
        (dialog as AlertDialog?)?.setMessage(getString(R.string.ftp_running_template, address.address.hostAddress, address.port))
    }

    override fun onError(message: String) {
        (dialog as AlertDialog?)?.setMessage(message)
    }

    override fun onDestroy() {
        val context = requireContext().applicationContext
        context.unregisterReceiver(stopReceiver)
        // The listener is cleared first so the service stops calling back into a destroyed
        // fragment.
        service?.statusListener = null
        service = null
        context.unbindService(this)
        super.onDestroy()
    }

    companion object {
        fun newInstance(address: InetSocketAddress) = FtpDialogFragment().apply {
            // InetSocketAddress is Serializable, so it can go into the arguments bundle.
            arguments = Bundle().apply { putSerializable("address", address) }
        }
    }
}
