package dns

/** DNS-over-HTTPS server URLs as the user writes them. */
object DohUrls {
    /** The URLs in [value], separated by commas or white space. */
    @JvmStatic
    fun parse(value: String): List<String> =
        value.split(',', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
}
