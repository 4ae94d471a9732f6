/*
 * Builds a signed Volley POST request from a payload and parses the reply into the response type
 * chosen by a subclass. The timestamp and signature are made once, at construction, and reused in
 * both the body and the headers. On reply, the server's Timestamp and Signature headers and the
 * raw bytes go to native code, and the output is decoded as text. That text is then parsed with
 * Gson. Any failure during this becomes a Volley ParseError.
 */
package com.ixtetro.request.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import model.Payload
import model.Response
import java.io.StringReader
import java.lang.reflect.ParameterizedType
import java.nio.charset.Charset

internal open class BaseRequest<T : Response>(
    private val payload: Payload
) : Request<T>(Request.Method.POST, "https://validate.app.example/v1/api", null) {

    private external fun getSignature(
        timestamp: String,
        request: String
    ): String

    private external fun getBody(
        signature: String,
        timestamp: String,
        request: String
    ): ByteArray

    private external fun getResponse(
        signature: String?,
        timestamp: String?,
        response: ByteArray
    ): ByteArray

    private val lock = Any()

    /**
     * Whole seconds since the epoch, so 1234567 ms becomes "1234".
     */
    private val timestamp: String = (System.currentTimeMillis() / 1000).toString()
    /**
     * This must stay declared after timestamp, because property initializers run in order.
     */
    private val signature: String = getSignature(this.timestamp, this.payload.toString())

    final override fun deliverResponse(response: T) {
        synchronized(lock) { }
    }

    final override fun getBody(): ByteArray {
        // The native call runs again on each getBody call, reading payload.toString() afresh.
        return getBody(this.signature, this.timestamp, this.payload.toString())
    }

    final override fun getBodyContentType(): String {
        return "application/octet-stream"
    }

    final override fun getHeaders(): Map<String, String> {
        return mapOf("Timestamp" to this.timestamp, "Signature" to this.signature)
    }

    final override fun cancel() {
        super.cancel()

        synchronized(this.lock) { }
    }

    final override fun parseNetworkResponse(response: NetworkResponse): com.android.volley.Response<T> {
        return try {
            // If headers is null, the !! throws, and the catch below turns that into a ParseError.
            val timestamp = response.headers!!["Timestamp"]
            val signature = response.headers["Signature"]

            val data = this.getResponse(signature, timestamp, response.data)

            // ISO-8859-1 is used when the Content-Type header names no charset.
            val encoding = HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1")

            val decodedString = String(data, charset = Charset.forName(encoding))
            val result = this.parseBody(decodedString)

            com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            com.android.volley.Response.error(ParseError(e))
        }
    }

    // The target type is the type argument given by the concrete subclass.
    @Suppress("UNCHECKED_CAST")
    fun parseBody(string: String): T {
        // The cast needs the direct superclass to be parameterized. For example, FooRequest :
        // BaseRequest<Foo> yields Foo.
        val parameter = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        // Only fields annotated with @Expose are filled.
        return GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
            .fromJson(StringReader(string), TypeToken.get(parameter) as TypeToken<T>)
    }
}
