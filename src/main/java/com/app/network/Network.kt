package com.app.network

import androidx.annotation.StringRes
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.HurlStack
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.log.AppHolder
import java.io.File
import java.nio.charset.Charset

/** The app's one Volley queue; screens tag their requests with themselves and cancel them by tag. */
object Network {
    // Built as Volley.newRequestQueue builds it, without its path to the old Apache HTTP client.
    val requestQueue: RequestQueue by lazy {
        RequestQueue(DiskBasedCache(File(AppHolder.getContext().cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }
    }

    /** The base URL of a remote service: the setting [key], by default the string [defaultUrl]. */
    fun baseUrl(key: String, @StringRes defaultUrl: Int): String =
        AppPrefs.getPreferences().getString(key, null) ?: AppHolder.getContext().getString(defaultUrl)

    /** The response body as text, in the charset its headers name. */
    fun body(response: NetworkResponse): String =
        String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
}
