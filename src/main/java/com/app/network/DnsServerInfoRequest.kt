package com.app.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.ixtetro.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Second step: asks the DNS-info service which resolver fetched the token [query]. Its JSON
 * answer ("ip", "geo") becomes the text shown, e.g. "192.0.2.1 (Example ISP)"; null without an ip.
 */
class DnsServerInfoRequest(query: String, private val listener: ResponseListener<String?>) : Request<String?>(
    Method.GET,
    Network.baseUrl("dns_info_url", R.string.dns_info_url) + "dns/info?token=" + Uri.encode(query),
    Response.ErrorListener { listener.onError(it) },
) {
    override fun parseNetworkResponse(response: NetworkResponse): Response<String?> = try {
        val json = JSONObject(Network.body(response))
        val ip = json.optString("ip")
        val geo = json.optString("geo")
        val text = if (ip.isEmpty()) null else if (geo.isEmpty()) ip else "$ip ($geo)"
        Response.success(text, HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JSONException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: String?) = listener.onSuccess(response)
}
