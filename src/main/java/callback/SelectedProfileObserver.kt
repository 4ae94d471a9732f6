package callback

import Y1.Key
import adapter.ProxyGroupsAdapter
import androidx.lifecycle.Observer
import com.ixtetro.core.profile.Profile
import com.ixtetro.fragment.MainFragment

/** Fills the proxy-groups row with the selected profile's groups (the placeholder when it has none). */
class SelectedProfileObserver(private val fragment: MainFragment) : Observer<Profile?> {
    override fun onChanged(profile: Profile?) {
        val keys: List<Any> = profile?.proxyGroups?.map { Key(profile.name, it.name, it.selected ?: "") }.orEmpty()
        fragment.itemsAdapter.setItems(keys.ifEmpty { listOf(ProxyGroupsAdapter.placeholderItem) }, MainFragment.ProxyDiffCallback())
    }
}
