package ftpdialog

import androidx.fragment.app.DialogFragment
import java.net.InetSocketAddress

/** What the FTP service tells the screen that started it. */
interface FtpStatusListener {
    val dialogFragment: DialogFragment
    fun onStarted(address: InetSocketAddress)
    fun onError(message: String)
}
