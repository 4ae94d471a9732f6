package dns

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Resolves names over DNS-over-HTTPS through the servers [urls], each query allowed [timeout] ms. */
class DohResolver(val urls: List<String>, val timeout: Long) {
    var client: DohClient? = null

    /** Scope of this resolver's background work; cancel it when the resolver is done with. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Blocking: true when every server answers an A query for [PROBE_NAME] with a well-formed DNS
     * response to that query (the name may exist or not: a resolver that answers is usable).
     */
    fun verify(): Boolean {
        val client = client ?: return false
        return urls.isNotEmpty() && urls.all { url ->
            val id = Random().nextInt(0x10000)
            try {
                isAnswerTo(client.exchange(url, query(id, PROBE_NAME), timeout), id)
            } catch (e: IOException) {
                false
            }
        }
    }

    companion object {
        const val PROBE_NAME = "example.com"
        private const val TYPE_A = 1
        private const val CLASS_IN = 1

        /** A recursive DNS query message for [name]'s A records. */
        fun query(id: Int, name: String): ByteArray {
            val buffer = ByteBuffer.allocate(12 + name.length + 2 + 4)
            buffer.putShort(id.toShort()).putShort(0x0100) // RD
                .putShort(1).putShort(0).putShort(0).putShort(0)
            for (label in name.trimEnd('.').split('.')) {
                buffer.put(label.length.toByte()).put(label.toByteArray(Charsets.US_ASCII))
            }
            buffer.put(0).putShort(TYPE_A.toShort()).putShort(CLASS_IN.toShort())
            return buffer.array()
        }

        /** True when [message] is a response with [id] whose code is NOERROR or NXDOMAIN. */
        fun isAnswerTo(message: ByteArray, id: Int): Boolean {
            if (message.size < 12) return false
            val buffer = ByteBuffer.wrap(message)
            val responseId = buffer.short.toInt() and 0xffff
            val flags = buffer.short.toInt() and 0xffff
            val isResponse = flags and 0x8000 != 0
            val rcode = flags and 0x000f
            return responseId == id && isResponse && (rcode == 0 || rcode == 3)
        }
    }
}
