/*
 * Sends a Volley POST request whose headers and body come from native methods, using a timestamp
 * and signature computed once when the request is built. The reply is turned back into JSON text
 * by another native call and deserialized with Gson into the response type. Because the timestamp
 * and signature are fixed at construction, getHeaders and getBody always send a matching pair.
 * cancel and deliverResponse share a lock on the listener, so delivery is skipped once cancel has
 * cleared it.
 */
package com.ixtetro.request

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.StringReader
import java.lang.reflect.ParameterizedType
import java.nio.charset.Charset
import v5.ApiResponse
import v5.RequestData
import v5.ResponseListener

open class BaseRequest<T : ApiResponse>(val requestData: RequestData) : Request<T>(Request.Method.POST, "https://validate.service.example/v1/api", null) {
    var listener: ResponseListener<T>? = null
    /**
     * Whole seconds since the epoch, as text: for example, 1700000000123 ms becomes "1700000000".
     */
    private val timestamp = (System.currentTimeMillis() / 1000).toString()
    private val lock = Object()

    /**
     * Must stay below timestamp, because property initializers run in declaration order.
     */
    private val signature: String = getSignature(timestamp, requestData.toString())

    final override fun getHeaders(): Map<String, String> {
        return mapOf("Timestamp" to timestamp, "Signature" to signature)
    }

    final override fun getBody(): ByteArray? {
        return getBody(signature, timestamp, requestData.toString())
    }

    final override fun getBodyContentType(): String {
        return "application/octet-stream"
    }

    final override fun cancel() {
        super.cancel()
        synchronized(lock) {
            listener = null
        }
    }

    final override fun parseNetworkResponse(networkResponse: NetworkResponse?): Response<T>? {
        return try {
            // A null response or missing headers throw here, and the catch below turns that into a
            // ParseError.
            val responseTimestamp = networkResponse!!.headers!!["Timestamp"]
            val responseSignature = networkResponse.headers!!["Signature"]
            val responseBytes = networkResponse.data

            // The raw payload is turned into the JSON text natively, using the headers sent back by the server
            val responseContent = getResponse(responseSignature, responseTimestamp, responseBytes)

            // Takes the charset from the Content-Type header and falls back to ISO-8859-1 when
            // none is given.
            val responseCharst = Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers, "ISO-8859-1"))
            val responseServer = String(responseContent, responseCharst)
            val response = parseBody(responseServer)

            Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    final override fun deliverResponse(response: T) {
        // Reads the listener under the lock but calls it outside the lock, so the callback never
        // holds the lock; a null listener after cancel skips delivery.
        synchronized(lock) { listener }?.onResponse(response)
    }

    // Deserializes into the type argument that the subclass passes to BaseRequest
    @Suppress("UNCHECKED_CAST")
    fun parseBody(json: String): T {
        // If the direct superclass is not parameterized, as in a non-generic subclass of a
        // subclass, this cast throws.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        // Only fields annotated with @Expose are filled; all other fields keep their defaults.
        return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(StringReader(json), TypeToken.get(type) as TypeToken<T>)
    }

    private external fun getSignature(timestamp: String, requestData: String): String
    private external fun getBody(signature: String, timestamp: String, requestData: String): ByteArray
    private external fun getResponse(signature: String?, timestamp: String?, data: ByteArray): ByteArray
}
