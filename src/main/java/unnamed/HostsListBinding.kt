package unnamed

import android.view.View
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixtetro.ui.widget.BackdropSourceLayout
import com.ixtetro.ui.widget.DetailBackdropLayout

/** The views of fragment_hosts_list. */
class HostsListBinding(
    val add: FloatingActionButton,
    val addHostContainer: FragmentContainerView,
    val appBar: AppBarLayout,
    val backdropSource: BackdropSourceLayout,
    val empty: View,
    val mask: View,
    val recyclerView: RecyclerView,
    val backdropRoot: DetailBackdropLayout,
    val toolbar: MaterialToolbar,
    val toolbarDivider: View,
)
