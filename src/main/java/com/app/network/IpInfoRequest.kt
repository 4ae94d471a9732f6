package com.app.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.ixtetro.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Asks the IP-info service (setting "ip_info_url") for the device's public address and where it
 * is: a JSON object with "ip", "city", "country" and "isp".
 */
class IpInfoRequest(private val listener: ResponseListener<JSONObject>) : Request<JSONObject>(
    Method.GET,
    Network.baseUrl("ip_info_url", R.string.ip_info_url) + "ip-info",
    Response.ErrorListener { listener.onError(it) },
) {
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> = try {
        Response.success(JSONObject(Network.body(response)), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JSONException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: JSONObject) = listener.onSuccess(response)
}
