/*
 * A Volley GET that decodes the members JSON on Volley's worker thread and hands either the parsed
 * list or the error to a ResponseListener.
 */
package request

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.app.network.ResponseListener
import model.MembersResponse
import java.nio.charset.Charset

/** GET of the translators' members list, parsed into [MembersResponse]. */
class MembersRequest(url: String, private val listener: ResponseListener<MembersResponse>) :
    Request<MembersResponse>(Method.GET, url, { listener.onError(it) }) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<MembersResponse> = try {
        // Decodes the body with the charset from the Content-Type header, falling back to UTF-8
        // when the header names none.
        val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        Response.success(MembersResponse.parse(json), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: Exception) {
        // Any failure, such as an unknown charset or JSON without "data", becomes a ParseError
        // that Volley routes to the constructor's error lambda.
        Response.error(ParseError(e))
    }

    // Volley calls this on its delivery thread with the parsed result.
    override fun deliverResponse(response: MembersResponse) = listener.onSuccess(response)
}
