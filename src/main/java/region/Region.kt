package region

import java.util.Locale

/** The device's region, which decides the suggested DNS servers. */
object Region {
    /** True in mainland China, where the regional servers are the reachable ones. */
    @JvmStatic
    fun isRegional(): Boolean = Locale.getDefault().country == "CN"
}
