package com.app.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.ixtetro.R

/**
 * First step of finding the DNS server the device uses: the DNS-info service (setting
 * "dns_info_url") hands out a token and notes which resolver asked for it. The answer is the
 * token, null when the body is blank.
 */
class DnsServerRequest(private val listener: ResponseListener<String?>) : Request<String?>(
    Method.GET,
    Network.baseUrl("dns_info_url", R.string.dns_info_url) + "dns/token",
    Response.ErrorListener { listener.onError(it) },
) {
    override fun parseNetworkResponse(response: NetworkResponse): Response<String?> =
        Response.success(Network.body(response).trim().ifEmpty { null }, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: String?) = listener.onSuccess(response)
}
