package manager

import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.app.network.Network
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.profile.Profile
import java.text.ParseException
import java.util.concurrent.TimeUnit

/**
 * Downloads a profile's text from [url] and checks that it parses; the profile is named [name]
 * (by default after the URL's file name). The fetch may take "profile_fetch_timeout" seconds
 * (ProfileFetchTimeoutFragment's setting).
 */
class ProfileDownloader(private val url: String, private val name: String = nameOf(url)) {

    /** The downloaded text is no valid profile; the message tells the line and the fault. */
    class SchemaException(message: String?, cause: Throwable?) : Exception(message, cause)

    /**
     * Blocks until the profile is downloaded: call it off the main thread.
     *
     * @throws java.util.concurrent.ExecutionException with the VolleyError as its cause when the
     * request fails, [java.util.concurrent.TimeoutException] past the timeout, [SchemaException]
     * when the text is no profile.
     */
    fun download(): Profile {
        val timeout = timeoutSeconds()
        val future = RequestFuture.newFuture<String>()
        val request = StringRequest(Request.Method.GET, url, future, future)
        request.setShouldCache(false)
        request.retryPolicy = DefaultRetryPolicy(TimeUnit.SECONDS.toMillis(timeout.toLong()).toInt(), 0, 1f)
        future.setRequest(Network.requestQueue.add(request))
        // The request times out first (a TimeoutError); the wait's own limit is a last resort.
        val text = future.get(timeout + 1L, TimeUnit.SECONDS)
        try {
            return Profile(name, text)
        } catch (e: ParseException) {
            throw SchemaException(e.message, e)
        }
    }

    companion object {
        const val KEY_FETCH_TIMEOUT = "profile_fetch_timeout"
        const val DEFAULT_FETCH_TIMEOUT = 30

        fun timeoutSeconds(): Int = AppPrefs.getPreferences().getInt(KEY_FETCH_TIMEOUT, DEFAULT_FETCH_TIMEOUT)

        /** The URL's file name without its extension, made a valid profile name ("profile" if none). */
        fun nameOf(url: String): String {
            val uri = Uri.parse(url)
            val file = uri.lastPathSegment?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: uri.host
            return file?.replace('/', '_')?.trimStart('.')?.takeIf { it.isNotBlank() } ?: "profile"
        }
    }
}
