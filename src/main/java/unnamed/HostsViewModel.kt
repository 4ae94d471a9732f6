package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ixtetro.database.AppDatabase

class HostsViewModel : ViewModel() {
    /** The stored hosts in list order, updated on every change. */
    val hosts: LiveData<List<Host>> = AppDatabase.getInstance().hostDao().observeAll()
}
