package storage

import com.ixtetro.log.AppHolder
import java.io.File

object StoragePaths {
    /** The folder the FTP service serves, made when missing. */
    fun ftpDirectory(): File = File(AppHolder.getContext().filesDir, "ftp").apply { mkdirs() }
}
