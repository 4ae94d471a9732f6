package b4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.toolbox.JsonArrayRequest
import com.app.network.Network
import com.ixtetro.core.common.AppPrefs

data class Sponsor(val name: String)

/** The app's repositories. */
object AppContainer {
    val repository = AppRepository()
}

class AppRepository {
    private val sponsors = MutableLiveData<List<Sponsor>>()
    private var sponsorsRequested = false

    /** The sponsors from the sponsors URL setting, fetched on the first call. */
    fun getSponsors(): LiveData<List<Sponsor>> {
        if (!sponsorsRequested) {
            sponsorsRequested = true
            Network.requestQueue.add(JsonArrayRequest(AppPrefs.getSponsorsUrl(), { array ->
                sponsors.value = (0 until array.length()).map { Sponsor(array.getJSONObject(it).getString("name")) }
            }, { error ->
                // Fetched again on the next call.
                sponsorsRequested = false
                error.printStackTrace()
            }))
        }
        return sponsors
    }
}
