package K1

import Y1.Key
import com.ixtetro.fragment.ProxyGroupFragment

/** Tells the proxy grid's cards which proxy the group now selects (the fragment's key). */
class ProxyItemListener(private val fragment: ProxyGroupFragment) {
    fun isSelected(key: Key): Boolean = key.proxyName == fragment.proxyKey.proxyName
}
