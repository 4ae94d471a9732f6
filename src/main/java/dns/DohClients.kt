/*
 * DohClient sends one DNS message per call as an HTTP POST and returns the raw response body. A
 * non-200 status becomes an IOException. DohClients builds a client that uses the app's package
 * name as its User-Agent.
 */
package dns

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** HTTP client for DNS-over-HTTPS (RFC 8484): POSTs a DNS message and returns the answer message. */
class DohClient(private val userAgent: String) {
    @Throws(IOException::class)
    fun exchange(url: String, query: ByteArray, timeoutMillis: Long): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The limit applies separately to connecting and to each read, so one exchange can
            // take longer than timeoutMillis.
            connection.connectTimeout = timeoutMillis.toInt()
            connection.readTimeout = timeoutMillis.toInt()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", DNS_MESSAGE)
            connection.setRequestProperty("Accept", DNS_MESSAGE)
            connection.setRequestProperty("User-Agent", userAgent)
            connection.outputStream.use { it.write(query) }
            // Any status other than 200 throws before the body is read; the finally block still
            // disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} from $url")
            }
            // Reads the whole body into memory as the DNS answer.
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val DNS_MESSAGE = "application/dns-message"
    }
}

object DohClients {
    fun create(context: Context): DohClient = DohClient(context.packageName)
}
