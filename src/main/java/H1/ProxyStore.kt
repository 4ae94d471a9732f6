package H1

import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile

/** The proxy choices of a profile's groups. */
object ProxyStore {
    /**
     * Each group's (the global one's too) chosen member, group name to member name.
     *
     * @throws IllegalStateException for a group with no member to choose
     */
    fun buildMap(profile: Profile): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (group in profile.proxyGroups + listOfNotNull(profile.globalGroup)) {
            map[group.name] = group.selected ?: throw IllegalStateException("Proxy group ${group.name} has no proxy")
        }
        return map
    }

    /** Stores [proxy] as the choice of [group] in the stored profile [profile]. */
    fun select(profile: String, group: String, proxy: String) {
        val stored = ProfileManager.findProfile(profile) ?: return
        val proxyGroup = stored.proxyGroups.get(group) ?: stored.globalGroup?.takeIf { it.name == group } ?: return
        proxyGroup.select(profile, proxyGroup.proxyNames.indexOf(proxy), true, false)
    }
}
