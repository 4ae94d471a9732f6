/*
 * Shows the stored hosts in a reorderable list and opens an editor container for adding or editing
 * a host through a Material container transform. onViewCreated builds the binding and picks a tab
 * or embedded layout depending on whether a parent fragment exists. It then wires insets, back
 * handling and the adapter, and observes the view model's hosts except while a drag is in
 * progress. The adapter calls back into editHost and deleteHost, while the touch callback drives
 * swapHostsInAdapter and the drag fields. Whether the editor is open is held only by
 * onBackPressedCallback.isEnabled, which startContainerTransform toggles and onSaveInstanceState
 * stores.
 */
package com.ixtetro.ui.fragment

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.viewbinding.ViewBindings
import com.ixtetro.R
import com.ixtetro.base.dpToPx
import com.ixtetro.base.inputMethodManager
import com.ixtetro.base.transitionDuration
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.database.AppDatabase
import com.ixtetro.ui.widget.BackdropAutoCompleteTextView
import com.ixtetro.ui.widget.DetailBackdropLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.transition.MaterialArcMotion
import com.google.android.material.transition.MaterialContainerTransform
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BottomInsetPadding
import unnamed.EditorBackdropState
import unnamed.EditorTransitionListener
import unnamed.Host
import unnamed.HostsAdapter
import unnamed.HostsItemTouchCallback
import unnamed.HostsListBinding
import unnamed.HostsViewModel
import unnamed.ListDividerDecoration
import unnamed.SnackbarUtils
import unnamed.ToolbarDividerScrollListener
import W1.VpnLauncher
import W1.VpnState

class HostsListFragment : Fragment(R.layout.fragment_hosts_list) {
    /**
     * _binding is non-null only between onViewCreated and onDestroyView; binding throws
     * IllegalStateException through checkNotNull outside that window, while listView returns null
     * instead.
     */
    var _binding: HostsListBinding? = null
    val binding: HostsListBinding get() = checkNotNull(_binding)
    internal val listView: RecyclerView?
        get() = _binding?.recyclerView

    /**
     * View the editor closes back into; null makes the add button the target, so the add path
     * clears it and editHost sets it to the tapped row.
     */
    var exitView: View? = null

    var dragView: View? = null
    /**
     * Drag state shared with the touch callback: while dragging is true, view-model updates are
     * not shown, so the order swapHostsInAdapter keeps in draggedOrder is not overwritten
     * mid-drag.
     */
    var dragging = false
    var draggedOrder: List<Host>? = null

    private val itemTouchHelper = ItemTouchHelper(HostsItemTouchCallback(this))

    val viewModel by viewModels<HostsViewModel>()

    val adapter = HostsAdapter(itemTouchHelper, ::editHost, ::deleteHost)

    /**
     * Starts disabled and is enabled exactly while the editor is open, so back closes the editor
     * only then and otherwise falls through to other handlers.
     */
    val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            startContainerTransform(false, null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Resolves a child view by id, throwing NullPointerException with the resource name when
        // the layout lacks it.
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        with(view) {
            // The root view itself must be a DetailBackdropLayout; the cast throws
            // ClassCastException otherwise.
            _binding = HostsListBinding(
                findRequiredView(R.id.add),
                findRequiredView(R.id.add_host_container),
                findRequiredView(R.id.appbar),
                findRequiredView(R.id.backdrop_source),
                findRequiredView(R.id.empty_hint),
                findRequiredView(R.id.mask),
                findRequiredView(R.id.recycler_view),
                this as DetailBackdropLayout,
                findRequiredView(R.id.toolbar),
                findRequiredView(R.id.toolbar_divider),
            )
        }

        // No parent fragment means this is shown directly as a home tab, keeping its own app bar,
        // toolbar navigation and divider.
        val inTabLayout = parentFragment == null
        if (inTabLayout) {
            binding.backdropRoot.attachBackdrop(
                binding.appBar,
                binding.toolbar,
                binding.backdropSource,
                binding.recyclerView,
            )
            binding.toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            bindToolbarDivider()
        } else {
            // When embedded, the app bar is removed, and after every layout pass the editor
            // container is shifted down by its own top margin while the list offset is reset to
            // zero.
            binding.backdropRoot.removeView(binding.appBar)
            with(binding.backdropRoot) {
                val container = binding.addHostContainer
                val list = binding.recyclerView
                val containerEditTopMargin =
                    (container.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    container.translationY = containerEditTopMargin.toFloat()
                    list.translationY = 0F
                }
            }
        }
        binding.backdropRoot.backdropState2 = with(binding) {
            EditorBackdropState(backdropSource, addHostContainer, mask)
        }
        bindInsets(inTabLayout)

        // Registered with viewLifecycleOwner so the callback is removed when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            onBackPressedCallback,
        )
        with(binding.mask) {
            setOnClickListener { startContainerTransform(false, null) }
        }

        binding.add.setOnClickListener { clicked ->
            exitView = null
            with(binding.addHostContainer.getFragment<AddHostFragment>()) {
                host = null
                reload()
            }
            startContainerTransform(true, clicked)
        }

        with(binding.recyclerView) {
            addItemDecoration(ListDividerDecoration(requireContext()))

            itemTouchHelper.attachToRecyclerView(this)
        }
        // PREVENT_WHEN_EMPTY holds back scroll-position restoration until the adapter has items,
        // so the restore is not spent on the initial empty list.
        adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        with(binding.recyclerView) {
            adapter = this@HostsListFragment.adapter
        }

        // Updates that arrive during a drag are dropped, not queued.
        viewModel.hosts.observe(viewLifecycleOwner) { list ->
            if (!dragging) {
                showHosts(list)
            }
        }

        with(savedInstanceState) {
            // After recreation the saved flag decides; without saved state the callback's current
            // enabled value is used, covering a view rebuilt while this fragment instance kept the
            // editor open. The editor is then shown directly, without animation.
            if (if (this != null) getBoolean(KEY_IS_EDITOR_OPEN) else onBackPressedCallback.isEnabled) {
                binding.addHostContainer.visibility = View.VISIBLE
                binding.mask.visibility = View.VISIBLE
                binding.add.visibility = View.INVISIBLE

                onBackPressedCallback.isEnabled = true
            }
        }
    }

    private fun bindInsets(inTabLayout: Boolean) { // Intercept insets to set margin at runtime.
        // The list's layout bottom padding is captured once here, before any inset has been
        // applied.
        val insetsPadding = BottomInsetPadding(binding.recyclerView, binding.recyclerView.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(binding.backdropRoot) { _, insets ->
            val bars = insets.getInsets(519)
            val bottom = bars.bottom
            insetsPadding.update(bottom)
            binding.add.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // The FAB margin is rebuilt from the dimension on each pass, for example 16px plus
                // a 48px bar inset gives 64px, so repeated inset dispatches never accumulate.
                bottomMargin = resources.getDimensionPixelOffset(R.dimen.fab_margin) + bottom
            }
            if (inTabLayout) {
                val root = binding.backdropRoot
                // Only the tab layout takes the side insets as root padding, leaving its top and
                // bottom padding unchanged.
                root.setPadding(bars.left, root.paddingTop, bars.right, root.paddingBottom)
            }
            // On API 30 and later, while the keyboard is showing, the editor is anchored to the
            // bottom 16dp above it; otherwise it is centred with no bottom margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                if (imeBottom > 0) {
                    binding.addHostContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        bottomMargin = dpToPx(16F) + imeBottom
                    }
                } else {
                    binding.addHostContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                        gravity = Gravity.CENTER
                        bottomMargin = 0
                    }
                }
            }
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
    }

    private fun bindToolbarDivider() {
        binding.recyclerView.addOnScrollListener(ToolbarDividerScrollListener(this))
    }

    internal fun promptRestartVpn() {
        // When toast messages are in use, only a toast is shown, whether or not the VPN is
        // running.
        if (AppPrefs.isToastEnabled()) {
            AppPrefs.showToast(getString(R.string.restart_vpn_to_make_changes_take_effect))
            return
        }

        // The snackbar appears only if the VPN is running now; its action checks the state again
        // because the VPN may have stopped before the tap.
        VpnState.running.value?.takeIf { it }?.let {
            val snackBar =
                Snackbar.make(binding.backdropRoot, R.string.restart_vpn_to_make_changes_take_effect, Snackbar.LENGTH_LONG)
            with(snackBar) {
                setAction(R.string.restart) {
                    if (VpnState.running.value == true) {
                        restartVpn()
                    }
                }

                show()
            }
        }
    }

    fun deleteHost(host: Host) {
        // Ignored once the view is gone, since adapter callbacks can arrive after onDestroyView.
        if (!isAdded || _binding == null) return

        // delete returns false when the entry no longer matches the database; the row is then
        // rebound to redraw its current state and the user is told the entry changed.
        val deleted = AppDatabase.getInstance().runInTransaction(Callable { AppDatabase.getInstance().hostDao().delete(host) })
        if (!deleted) {
            val index = adapter.currentList.indexOf(host)
            if (index >= 0) {
                adapter.notifyItemChanged(index)
            }
            SnackbarUtils.show(binding.backdropRoot, R.string.host_entry_changed)
            return
        }

        with(Snackbar.make(binding.backdropRoot, getString(R.string.host_deleted_template, host.hostname), Snackbar.LENGTH_SHORT)) {
            setAction(R.string.undo) {
                // Undo restores the same Host object inside its own transaction.
                AppDatabase.getInstance().runInTransaction(Callable { AppDatabase.getInstance().hostDao().restore(host) })
            }

            show()
        }
    }

    fun editHost(view: View, host: Host) {
        if (!isAdded || _binding == null) return

        // Opens the editor only for a host still equal to a stored entry; this reads all hosts on
        // the calling thread.
        if (host !in AppDatabase.getInstance().hostDao().getAll()) {
            SnackbarUtils.show(binding.backdropRoot, R.string.host_entry_changed)
            return
        }

        // Kept so closing the editor morphs back into this row while it is still attached.
        exitView = view

        with(binding.addHostContainer.getFragment<AddHostFragment>()) {
            this.host = host
            reload()
        }

        startContainerTransform(true, view)

        binding.add.hide()
    }

    internal fun startContainerTransform(out: Boolean, fromView: View?) {
        with(binding) {
            if (!out) {
                val fragment = addHostContainer.getFragment<AddHostFragment>()
                // Hides the keyboard through whichever input is visible, then clears all three
                // error messages so a reopened editor starts without stale errors.
                val focusedView =
                    if ((fragment.binding.autoCompleteLayout as TextInputLayout).visibility == View.VISIBLE)
                        fragment.binding.autoCompleteText as BackdropAutoCompleteTextView
                    else
                        fragment.binding.textInput as TextInputEditText
                inputMethodManager().hideSoftInputFromWindow(focusedView.windowToken, 0)

                (fragment.binding.textInputLayout as TextInputLayout).error = null
                (fragment.binding.autoCompleteLayout as TextInputLayout).error = null
                (fragment.binding.inputLayout as TextInputLayout).error = null
            }

            // Opening morphs from the tapped view, or from the add button when none is given, into
            // the editor. Closing morphs the editor into the row it came from, falling back to the
            // add button if that row is detached.
            val startView = if (out) fromView ?: add else addHostContainer
            val endView = if (out) {
                addHostContainer
            } else exitView?.takeIf { it.isAttachedToWindow } ?: add

            // The transition begins before the visibility changes below, so it captures both the
            // before and after states.
            TransitionManager.beginDelayedTransition(
                backdropRoot,
                MaterialContainerTransform(requireContext(), out).apply {
                    scrimColor = Color.TRANSPARENT
                    drawingViewId = backdropRoot.id
                    duration = transitionDuration()
                    interpolator = FastOutSlowInInterpolator()
                    setPathMotion(MaterialArcMotion())

                    this.startView = startView
                    this.endView = endView
                    addTarget(
                        endView,
                    )

                    // Elevation rises from 0 to 8dp while opening and falls back to 0 while
                    // closing.
                    if (out) {
                        startElevation = 0F
                        endElevation = dpToPx(8F).toFloat()
                    } else {
                        startElevation = dpToPx(8F).toFloat()
                        endElevation = 0F
                    }

                    addListener(
                        EditorTransitionListener(
                            this@HostsListFragment, this@with, out,
                        ),
                    )
                },
            )

            // These visibility swaps and the back-callback flag form the end state the transition
            // animates and that onSaveInstanceState records.
            startView.visibility = View.INVISIBLE
            endView.visibility = View.VISIBLE

            mask.visibility = if (out) View.VISIBLE else View.GONE
            onBackPressedCallback.isEnabled = out
        }
    }

    /**
     * Launched on the activity's scope, so the restart continues even if this fragment's view is
     * destroyed.
     */
    private inline fun restartVpn() {
        val activity = requireActivity()
        activity.lifecycleScope.launch {
            withContext(
                Dispatchers.IO,
            ) { VpnLauncher.restart(activity) }
        }
    }

    fun showHosts(hosts: List<Host>) {
        with(binding) {
            adapter.submitList(hosts)

            // An empty list hides the RecyclerView and shows the empty hint instead.
            recyclerView.visibility = if (hosts.isEmpty()) View.GONE else View.VISIBLE
            empty.visibility = if (hosts.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Swaps two entries in a copy of the adapter list: positions 1 and 3 of [A,B,C,D] give
     * [A,D,C,B]. Out-of-range positions return false and leave everything unchanged. The copy
     * becomes draggedOrder and is submitted, so the rows move at once.
     */
    fun swapHostsInAdapter(fromPosition: Int, toPosition: Int): Boolean {
        with(adapter.currentList.toMutableList()) {
            val from = getOrNull(fromPosition) ?: return false
            val to = getOrNull(toPosition) ?: return false

            this[fromPosition] = to
            this[toPosition] = from

            draggedOrder = this
            adapter.submitList(this)

            return true
        }
    }

    fun saveListOrderInDatabase(list: List<Host>, draggedOrder: List<Host>) {
        // Captured now, so the background save keeps its own reference even if the view is
        // destroyed before it runs.
        val binding = binding
        requireActivity().lifecycleScope.launch {
            withContext(Dispatchers.IO) { saveListOrder(list, draggedOrder, binding) }
        }
    }

    override fun onDestroyView() {
        with(binding) {
            // Detaches the touch helper and adapter, clears drag and editor references, and nulls
            // the binding; the local receiver still allows ending any running transition on the
            // root afterwards.
            itemTouchHelper.attachToRecyclerView(null)

            recyclerView.adapter = null

            dragging = false
            dragView = null
            draggedOrder = null
            exitView = null

            _binding = null

            backdropRoot.takeIf { it.isAttachedToWindow }?.let { TransitionManager.endTransitions(it) }

            super.onDestroyView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        with(outState) {
            // The back callback's enabled flag is the only UI state saved; onViewCreated reads it
            // to reopen the editor.
            putBoolean(KEY_IS_EDITOR_OPEN, onBackPressedCallback.isEnabled)
        }
    }

    private companion object {
        private const val KEY_IS_EDITOR_OPEN = "editor_open"
    }
}
