package unnamed

import android.view.View
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.ixtetro.ui.widget.BackdropSourceLayout
import com.ixtetro.ui.widget.DetailBackdropLayout

/** The views of fragment_override_encrypted_dns. */
class FragmentOverrideEncryptedDnsBinding(
    val addEncryptedDnsContainer: FragmentContainerView,
    val appbar: AppBarLayout,
    val backdropSource: BackdropSourceLayout,
    val btnAdd: FloatingActionButton,
    val emptyHint: MaterialTextView,
    val mask: View,
    val recyclerView: RecyclerView,
    val detailBackdropLayout: DetailBackdropLayout,
    val toolbar: MaterialToolbar,
)
