/*
 * Tests FTPService together with FtpDialogFragment: the dialog binds the service, which serves the
 * app's ftp folder on a chosen local port and stops from its notification's Stop action. FtpClient
 * is a minimal blocking client over raw sockets that reads one reply line per command, so it
 * handles single-line replies only. The test checks the notification, uploads, lists and downloads
 * a file, gets 550 for paths outside the folder, sees a second service on the same address report
 * its error, and ends with Stop closing the dialog, unbinding and freeing the port.
 */
package com.ixtetro.ui.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ftpdialog.FtpDialogFragment
import com.ixtetro.R
import com.ixtetro.log.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/** A bare FTP client: sends commands, reads one-line replies, moves data in passive mode. */
class FtpClient(port: Int) {
    /**
     * The control connection opens in the constructor and the greeting line is read at once, so
     * construction blocks until the server greets.
     */
    private val control = Socket("127.0.0.1", port)
    private val reader = BufferedReader(InputStreamReader(control.getInputStream()))
    private val writer = PrintWriter(control.getOutputStream(), true)
    val greeting: String = reader.readLine()

    /**
     * Commands end in CRLF; the explicit flush is needed because PrintWriter's autoflush applies
     * to println, not print.
     */
    fun send(command: String): String = writer.print("$command\r\n").let { writer.flush(); reader.readLine() }

    /** Runs [command] over a passive data connection, sending [upload] or returning what comes back. */
    fun data(command: String, upload: ByteArray? = null): String {
        // The PASV reply carries h1,h2,h3,h4,p1,p2, and the data port is p1 * 256 + p2:
        // (127,0,0,1,19,137) gives 19 * 256 + 137 = 5001; the host part is ignored.
        val pasv = Regex("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").find(send("PASV"))!!.groupValues
        Socket("127.0.0.1", pasv[5].toInt() * 256 + pasv[6].toInt()).use { data ->
            check(send(command).startsWith("150"))
            // A download reads the data to end of stream, then reads and drops the completion line
            // on the control connection; an upload writes its bytes and use closes the socket,
            // which ends the transfer.
            if (upload != null) data.getOutputStream().write(upload) else return data.getInputStream().readBytes().decodeToString().also { reader.readLine() }
        }
        // Only uploads get here, after the data socket closed: the completion reply, 226 on
        // success, is returned.
        return reader.readLine()
    }
}

@RunWith(RobolectricTestRunner::class)
class FTPServiceTest {
    @Test
    fun servesTheFtpFolderWhileTheDialogRunsItAndStopsFromTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.init(app)
        // Binding port 0 picks a free port, released at once for the service to use.
        val port = ServerSocket(0).use { it.localPort }
        val address = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
        val bind = Intent(app, FTPService::class.java).putExtra("address", address)
        val controller = Robolectric.buildService(FTPService::class.java, bind).create()
        val service = controller.get()
        // Registers this instance's binder so the dialog's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FTPService::class.java), service.onBind(bind))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        FtpDialogFragment.newInstance(address).show(activity.supportFragmentManager, "ftp")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ftp") as FtpDialogFragment).dialog as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("ftp://127.0.0.1:$port"))

        // The notification: channel, where it serves, and a Stop action.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ftp", notification.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("ftp") != null)
        assertEquals("ftp://127.0.0.1:$port", shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.stop), notification.actions.single().title)

        // An FTP client sends, lists and fetches files of the app's FTP folder.
        val client = FtpClient(port)
        // No login is needed: the server greets a client as logged in.
        assertTrue(client.greeting.startsWith("230"))
        assertTrue(client.send("USER guest").startsWith("230"))
        assertTrue(client.data("STOR notes.txt", "hello over ftp".toByteArray()).startsWith("226"))
        // The upload lands under filesDir/ftp, the folder the server serves.
        assertEquals("hello over ftp", File(app.filesDir, "ftp/notes.txt").readText())
        assertTrue(client.data("LIST").contains("notes.txt"))
        assertEquals("hello over ftp", client.data("RETR notes.txt"))
        // Nothing outside the folder can be reached.
        assertTrue(client.send("CWD ..").startsWith("550"))
        // Parent paths are refused both by CWD and inside a RETR path.
        assertTrue(client.send("RETR ../shared_prefs/x.xml").startsWith("550"))

        // A second server on the same address fails, and its listener hears why, even set late.
        val second = Robolectric.buildService(FTPService::class.java, bind).create().get()
        // onBind tries the same address, which is taken; the listener set afterwards still
        // receives the stored errorMessage once, and its other members throw if called.
        second.onBind(bind)
        val errors = mutableListOf<String>()
        second.statusListener = object : ftpdialog.FtpStatusListener {
            override val dialogFragment get() = throw AssertionError()
            override fun onStarted(address: InetSocketAddress) = throw AssertionError()
            override fun onError(message: String) { errors += message }
        }
        assertEquals(listOf(second.errorMessage), errors)

        // Stop in the notification closes the dialog, which lets go of the service.
        notification.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ftp") == null)
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
        controller.destroy()
        // After destroy a connect to the port fails, so the listening socket is closed.
        assertFalse(runCatching { Socket("127.0.0.1", port) }.isSuccess)
    }
}
