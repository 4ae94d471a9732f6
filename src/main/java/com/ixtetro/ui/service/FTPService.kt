/*
 * Runs an FTP server with no login checks over the storage FTP directory, inside a bound
 * foreground service. onCreate registers the notification channel, builds the notification and
 * enters the foreground with starting text. onBind reads the listen address from the binding
 * intent, creates the server once, and starts listening on the first bind. It then replaces the
 * notification text with the address and a stop action, or records the bind error. startedAddress
 * and errorMessage keep the outcome for listeners attached later, and onDestroy closes the server
 * and dismisses the listener's dialog.
 */
package com.ixtetro.ui.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.guichaguri.minimalftp.FTPConnection
import com.guichaguri.minimalftp.FTPServer
import com.guichaguri.minimalftp.api.IFTPListener
import com.guichaguri.minimalftp.impl.NativeFileSystem
import com.guichaguri.minimalftp.impl.NoOpAuthenticator

import com.ixtetro.R

import ftpdialog.FtpStatusListener

import java.net.BindException
import java.net.InetSocketAddress

import launch.MainIntents

import logcat.logcat

import notification.PendingIntents

import requestcode.NotificationRequests

import storage.StoragePaths

class FTPService: Service() {
    /**
     * Hands in-process callers the running service instance, so they can read its state and set
     * statusListener directly.
     */
    inner class LocalBinder : Binder() {
        val service: FTPService get() = this@FTPService
    }

    /** Logs the clients that come and go. */
    inner class ServerListener : IFTPListener {
        override fun onConnected(client: FTPConnection) = logcat { "FTP client connected: ${client.address}" }
        override fun onDisconnected(client: FTPConnection) = logcat { "FTP client disconnected: ${client.address}" }
    }

    var server: FTPServer? = null
    /** A listener set after the server started or failed is told so at once. */
    var statusListener: FtpStatusListener? = null
        set(value) {
            field = value
            // An error recorded earlier is checked before the start address; if neither is set
            // yet, the new listener hears nothing until onBind reports.
            errorMessage?.let { value?.onError(it) } ?: startedAddress?.let { value?.onStarted(it) }
        }
    var startedAddress: InetSocketAddress? = null
    var errorMessage: String? = null
    /**
     * Assigned in onCreate and changed in place by onBind, which depends on the lifecycle running
     * onCreate first.
     */
    lateinit var builder: NotificationCompat.Builder

    val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        logcat { "onBind() called with: intent = $intent" }
        // API 33 and later use the typed lookup; older releases cast the untyped result. A missing
        // address extra throws, which fails the bind.
        val bindAddress = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("address", InetSocketAddress::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("address") as InetSocketAddress?
        } ?: throw IllegalArgumentException("bindAddress not found")

        // The server is built once per service instance and reused on later binds.
        // NoOpAuthenticator accepts any login, and NativeFileSystem limits clients to the FTP
        // directory.
        if (server == null) {
            val rootDir = StoragePaths.ftpDirectory()
            server = FTPServer(
                NoOpAuthenticator(NativeFileSystem(rootDir))
            ).also {
                it.addListener(ServerListener())
            }
        }
        // Only start listening while the server has no bound socket yet
        val current = server
        // An unbound server has port -1. Once listening succeeds, later binds skip this
        // block and only return the binder.
        if (current != null && current.port == -1) {
            try {
                server?.listen(bindAddress.address, bindAddress.port)
                // Stored before listeners are told, so a listener set later still gets onStarted.
                startedAddress = bindAddress
                statusListener?.onStarted(bindAddress)
                builder
                    .setContentText(
                        getString(
                            R.string.ftp_running_template_short,
                            bindAddress.address.hostAddress,
                            bindAddress.port
                        )
                    )
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(
                                getString(
                                    R.string.ftp_running_template,
                                    bindAddress.address.hostAddress,
                                    bindAddress.port
                                )
                        )
                    ).addAction(
                        R.drawable.ic_round_stop_24, getString(R.string.stop),
                        PendingIntent.getBroadcast(
                            this@FTPService,
                            NotificationRequests.STOP_FTP,
                            Intent("com.ixtetro.action.STOP_FTP"),
                            PendingIntents.flags(PendingIntent.FLAG_UPDATE_CURRENT, false)
                        )
                    )
                // Calling startForeground again with the same notification id swaps in the updated
                // notification. Releases after API 33 must also pass the data-sync service type.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                    startForeground(R.id.ftp_notification, builder.build())
                } else {
                    startForeground(
                        R.id.ftp_notification,
                        builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                }
            } catch (e: BindException) {
                // Only BindException is caught here, for example when the port is already in use.
                // The notification keeps its starting text.
                e.printStackTrace()
                errorMessage = e.message ?: e.toString()
                statusListener?.onError(e.message ?: e.toString())
            }
        }
        return binder
    }

    override fun onCreate() {
        logcat { "onCreate() called" }
        super.onCreate()
        // Notification channels exist only from API 26. The "ftp" id must match the channel given
        // to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("ftp", getString(R.string.ftp_service_title), NotificationManager.IMPORTANCE_LOW)
            )
        }
        builder = NotificationCompat.Builder(this, "ftp").apply {
            setSmallIcon(R.drawable.ic_stat_vpn)
            setContentTitle(getString(R.string.ftp_service_title))
            setContentText(getString(R.string.starting))
            setCategory("service")
            setLocalOnly(true)
            // Matches the low channel importance on releases that read priority from the
            // notification itself.
            setPriority(-1)
            setSilent(true)
            // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front instead of
            // stacking a new copy.
            setContentIntent(MainIntents.create(this@FTPService, false).let { intent ->
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                PendingIntents.activity(
                    this@FTPService,
                    NotificationRequests.OPEN_APP,
                    intent
                )
            })
        }
        // Entering the foreground here, before any bind arrives, shows the starting notification
        // right away.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            startForeground(R.id.ftp_notification, builder.build())
        } else {
            startForeground(
                R.id.ftp_notification,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }
    }

    override fun onDestroy() {
        logcat { "onDestroy() called" }
        // Closes the server before the listener's dialog is dismissed and the reference is
        // dropped.
        server?.close()
        statusListener?.also {
            it.dialogFragment.dialog?.dismiss()
        }
        statusListener = null
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        logcat { "onUnbind() called with: intent = $intent" }
        return super.onUnbind(intent)
    }

    companion object {
        const val defaultFlag = 0
    }
}
