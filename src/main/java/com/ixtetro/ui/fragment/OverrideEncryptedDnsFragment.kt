/*
 * Shows the user's override encrypted DNS servers as a list and lets them add, edit and delete
 * entries, with undo after a delete. Membership lives in AppSettings preferences as an unordered
 * string set. The in-memory `servers` list keeps display order, and savedServersInDisplayOrder
 * merges the two. Adding or editing goes from showAddDialog through the child
 * AddEncryptedDnsFragment to verifyAndAdd and applyVerifiedServer, which validate, save and
 * collapse the editor with startContainerTransform. Whether the editor is open is held in
 * onBackPressedCallback.isEnabled, and methods that may run after the view is gone check isAdded
 * and _binding first.
 */
package com.ixtetro.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.R
import com.ixtetro.base.dpToPx
import com.ixtetro.base.inputMethodManager
import com.ixtetro.base.resourceString
import com.ixtetro.base.transitionDuration
import com.ixtetro.ui.widget.BackdropSourceLayout
import com.ixtetro.ui.widget.DetailBackdropLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.transition.TransitionManager
import androidx.viewbinding.ViewBindings
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialArcMotion
import com.google.android.material.transition.MaterialContainerTransform
import com.ixtetro.core.common.AppPrefs
import kotlinx.coroutines.launch
import unnamed.BottomInsetPadding
import unnamed.ContainerLayoutChangeListener
import unnamed.DnsServerChecks
import unnamed.EditorBackPressedCallback
import unnamed.EditorBackdropState
import unnamed.EditorTransitionListener
import unnamed.EncryptedDnsServer
import unnamed.EncryptedDnsServerAdapter
import unnamed.EncryptedDnsServerParser
import unnamed.FragmentOverrideEncryptedDnsBinding
import unnamed.ListDividerDecoration
import unnamed.ServerSwipeCallback
import unnamed.SnackbarUtils

class OverrideEncryptedDnsFragment : Fragment(R.layout.fragment_override_encrypted_dns) {
    /**
     * Last list handed to the adapter. Because the saved set has no order,
     * savedServersInDisplayOrder uses this list as its ordering hint.
     */
    private var servers: List<String> = emptyList()
    /**
     * Dismissed and cleared in onDestroyView. While it is non-null, verifyAndAdd returns without
     * doing anything.
     */
    var verificationDialog: AlertDialog? = null

    // View that the dialog was launched from, later be reused as exiting view.
    var exitView: View? = null

    /**
     * Set in onViewCreated and cleared in onDestroyView. Code that can run after the view is
     * destroyed tests this for null instead of reading binding.
     */
    var _binding: FragmentOverrideEncryptedDnsBinding? = null
    /**
     * checkNotNull throws IllegalStateException outside the view's lifetime, so use this only
     * between onViewCreated and onDestroyView.
     */
    val binding get() =
        checkNotNull(_binding)

    /**
     * Created once per fragment instance, so it outlives each view. onDestroyView detaches it from
     * the RecyclerView.
     */
    val adapter = EncryptedDnsServerAdapter(this::onServerClick, this::onServerItemMenuRequested)

    /**
     * Its enabled flag doubles as the editor-open state: startContainerTransform sets it,
     * onSaveInstanceState saves it, and onViewCreated restores from it.
     */
    val onBackPressedCallback = EditorBackPressedCallback(this)

    /**
     * Attached in onViewCreated after the adapter is set and detached in onDestroyView, so it
     * never holds a destroyed RecyclerView.
     */
    private val itemTouchHelper = ItemTouchHelper(ServerSwipeCallback(this))

    override fun onDestroyView() {
        // Captured before _binding is nulled below, so the later steps can still reach the views.
        val binding = this.binding
        verificationDialog?.dismiss()
        verificationDialog = null
        itemTouchHelper.attachToRecyclerView(null)
        binding.recyclerView.setAdapter(null)
        exitView = null
        _binding = null
        // Pending transitions on the root are ended only while it is still attached to the window.
        if (binding.detailBackdropLayout.isAttachedToWindow) {
            TransitionManager.endTransitions(binding.detailBackdropLayout)
        }
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back under the same key in onViewCreated, which reopens the editor without
        // animation.
        outState.putBoolean("editor_open", onBackPressedCallback.isEnabled)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Builds the exception only when a lookup fails, so the resource name is resolved only on
        // the error path.
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
        val addEncryptedDnsContainer =
            ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.add_encrypted_dns_container)
                ?: throw missingView(R.id.add_encrypted_dns_container)
        val appbar = ViewBindings.findChildViewById<AppBarLayout>(view, R.id.appbar)
            ?: throw missingView(R.id.appbar)
        val backdropSource = ViewBindings.findChildViewById<BackdropSourceLayout>(view, R.id.backdrop_source)
            ?: throw missingView(R.id.backdrop_source)
        val btnAdd = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.btn_add)
            ?: throw missingView(R.id.btn_add)
        val emptyHint = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.empty_hint)
            ?: throw missingView(R.id.empty_hint)
        val mask = ViewBindings.findChildViewById<View>(view, R.id.mask)
            ?: throw missingView(R.id.mask)
        val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recycler_view)
            ?: throw missingView(R.id.recycler_view)
        // The inflated root is itself the DetailBackdropLayout; this cast fails if the layout's
        // root type changes.
        val detailBackdropLayout = view as DetailBackdropLayout
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: throw missingView(R.id.toolbar)
        _binding = FragmentOverrideEncryptedDnsBinding(
            addEncryptedDnsContainer,
            appbar,
            backdropSource,
            btnAdd,
            emptyHint,
            mask,
            recyclerView,
            detailBackdropLayout,
            toolbar,
        )
        // Only a fragment with no parent fragment owns the toolbar and the side insets. When
        // nested, the app bar is dropped and the parent supplies them.
        val isRootInstance = parentFragment == null
        if (isRootInstance) {
            binding.detailBackdropLayout.attachBackdrop(binding.appbar, binding.toolbar, binding.backdropSource, binding.recyclerView)
            // Installs the toolbar as the activity's support action bar.
            (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbar)
            // Sends navigation clicks through the back dispatcher, so they are handled like a
            // system back, including by onBackPressedCallback while the editor is open.
            binding.toolbar.setNavigationOnClickListener(this::onBackNavigate)
        } else {
            binding.detailBackdropLayout.removeView(binding.appbar)

            // The container's top margin is read once here, before any layout pass, and handed to
            // the listener with the container and the list.
            binding.detailBackdropLayout.addOnLayoutChangeListener(
                ContainerLayoutChangeListener(binding.addEncryptedDnsContainer, binding.recyclerView, (binding.addEncryptedDnsContainer.layoutParams as ViewGroup.MarginLayoutParams).topMargin),
            )
        }

        // Links the backdrop source, the editor container and the mask for the backdrop layout.
        binding.detailBackdropLayout.backdropState2 = EditorBackdropState(binding.backdropSource, binding.addEncryptedDnsContainer, binding.mask)

        // Side padding and the FAB's right margin follow the insets only for the root instance.
        bindInsets(isRootInstance)

        // Registered against viewLifecycleOwner, so it is removed when the view is destroyed. The
        // same callback object is added again for each new view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

        binding.mask.setOnClickListener(this::onEditorCloseClick)

        binding.btnAdd.setOnClickListener(this::onAddButtonClick)

        binding.recyclerView.run {
            addItemDecoration(ListDividerDecoration(requireContext()))
            setAdapter(this@OverrideEncryptedDnsFragment.adapter)
        }
        // A missing setting is shown as an empty list, which hides the list and shows the empty
        // hint.
        showServers(AppPrefs.overrideEncryptedDnsServers() ?: emptyList())
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)

        // Saved state wins. Without it, for example when only the view was recreated, the field's
        // current flag decides, because the callback outlives views.
        val editorOpen = savedInstanceState?.getBoolean("editor_open") ?: onBackPressedCallback.isEnabled
        // Restores the expanded state at once, with no transition: editor and mask shown, FAB
        // hidden, back callback active.
        if (editorOpen) {
            binding.addEncryptedDnsContainer.visibility = View.VISIBLE
            binding.mask.visibility = View.VISIBLE
            binding.btnAdd.visibility = View.INVISIBLE // Needed for container transform
            onBackPressedCallback.isEnabled = true
        }
    }

    private fun bindInsets(hasNavigation: Boolean) {
        val recyclerView = binding.recyclerView
        // Receives the RecyclerView's bottom padding from the layout once; later bottom insets
        // reach it only through update.
        val recyclerViewBottomPadding = BottomInsetPadding(recyclerView, recyclerView.paddingBottom)

        ViewCompat.setOnApplyWindowInsetsListener(binding.detailBackdropLayout) { _, insets ->
            val bars = insets.getInsets(519)

            if (hasNavigation) {
                // Only the sides change here; top padding is kept and bottom padding is handled by
                // recyclerViewBottomPadding.
                binding.recyclerView.setPadding(bars.left, binding.recyclerView.paddingTop, bars.right, binding.recyclerView.paddingBottom)
            }
            recyclerViewBottomPadding.update(bars.bottom)
            // Margins are recomputed from 16dp plus the inset on every dispatch, so repeated
            // insets never add up. For example, if dpToPx(16f) gives 42 and bars.bottom is 63,
            // bottomMargin is 105.
            binding.btnAdd.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                if (hasNavigation) {
                    rightMargin = dpToPx(16f) + bars.right
                }
                bottomMargin = dpToPx(16f) + bars.bottom
            }

            // Only from API 30 on; on older versions the editor keeps the gravity and margin it
            // already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val keyboardBottomInset = insets.getInsets(8).bottom
                // While this bottom inset is positive, the editor is pinned to the bottom just
                // above it. Otherwise it is centred with no bottom margin.
                if (keyboardBottomInset > 0) {
                    binding.addEncryptedDnsContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        bottomMargin = dpToPx(16f) + keyboardBottomInset
                    }
                } else {
                    binding.addEncryptedDnsContainer.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                        gravity = Gravity.CENTER
                        bottomMargin = 0
                    }
                }
            }

            insets
        }
    }

    /**
     * Tapping the mask collapses the editor back to exitView if that view is still attached,
     * otherwise to the add button.
     */
    private fun onEditorCloseClick(@Suppress("unused") view: View) {
        startContainerTransform(false, null)
    }

    private fun onBackNavigate(@Suppress("unused") view: View) {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    private fun onAddButtonClick(@Suppress("unused") view: View) {
        showAddDialog()
    }

    /**
     * Empty input hides the list and shows the hint instead; the list becomes the new ordering
     * hint.
     */
    private fun showServers(servers: List<String>) {
        this.servers = servers
        adapter.submitList(servers)
        val isEmpty = this.servers.isEmpty()
        binding.recyclerView.isVisible = !isEmpty
        binding.emptyHint.isVisible = isEmpty
    }

    /**
     * A null originalServer means a new entry; otherwise that server is edited. The form is filled
     * now only if the child's view exists. The method returns early when called after detach,
     * since menu and snackbar callbacks can arrive late.
     */
    private fun showAddDialog(originalServer: String? = null) {
        if (!isAdded) return
        if (_binding == null) return
        binding.addEncryptedDnsContainer.getFragment<AddEncryptedDnsFragment>().run {
            this.originalUrl = originalServer
            if (this.binding !== null) populateForm(originalServer)
        }

        // A new entry clears exitView so that collapsing returns to the FAB rather than to a stale
        // row.
        if (originalServer == null) {
            exitView = null
        }

        // For edits exitView comes from the click or menu handler. If it is null,
        // startContainerTransform falls back to btnAdd.
        val transformOrigin = if (originalServer != null) exitView else binding.btnAdd
        startContainerTransform(true, transformOrigin)
    }

    private fun onServerClick(view: View, server: String) {
        exitView = view
        showAddDialog(server)
    }

    /**
     * The menu is anchored to view, but collapsing later returns to exitView, which may be a
     * different view.
     */
    private fun onServerItemMenuRequested(view: View, exitView: View, server: String) {
        this.exitView = exitView
        showItemMenu(view, server)
    }

    private fun showItemMenu(view: View, server: String) {
        if (!isAdded) return

        // Item id 0 is edit and 1 is delete; onItemMenuSelected matches on these ids.
        PopupMenu(requireContext(), view).apply {
            menu.add(0, 0, 0, R.string.edit)
            menu.add(0, 1, 1, R.string.delete)
            setOnMenuItemClickListener { onItemMenuSelected(server, it) }
        }.show()
    }

    private fun onItemMenuSelected(server: String, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            0 -> showAddDialog(server)
            1 -> removeServer(server)
        }
        // Always reports the click as handled, even for an id it does not know.
        return true
    }

    fun removeServer(server: String) {
        if (!isAdded) return
        if (_binding == null) return

        // Works from the current saved order. If the server is no longer saved, the list is only
        // refreshed.
        val currentOrder = savedServersInDisplayOrder()
        val serverPosition = currentOrder.indexOf(server)
        if (serverPosition < 0) {
            showServers(currentOrder)
            return
        }
        // For example, deleting b from [a, b, c] saves [a, c] and keeps index 1 for undo.
        saveServers(currentOrder - server)

        val snackbarAnchor = binding.detailBackdropLayout
        Snackbar.make(snackbarAnchor, snackbarAnchor.resources.getText(R.string.override_encrypted_dns_server_deleted), 0).apply {
            setAction(R.string.undo) { restoreServer(server, serverPosition) }
            show()
        }
    }

    /**
     * Re-inserts the server only if it is absent, at its old index clamped to the size. Deleting c
     * at index 2 from [a, b, c] and then a leaves [b]; undoing c inserts at min(2, 1) = 1, giving
     * [b, c].
     */
    private fun restoreServer(server: String, serverPosition: Int) {
        val currentServers = savedServersInDisplayOrder().toMutableList()
        if (server !in currentServers) {
            val insertPosition = serverPosition.coerceAtMost(currentServers.size)
            currentServers.add(insertPosition, server)
            saveServers(currentServers)
        }
    }

    private fun saveServers(servers: List<String>) {
        // An empty list is written as null, which SharedPreferences treats as removing the key.
        val normalizedServers = servers.takeIf(List<String>::isNotEmpty)

        AppPrefs.getPreferences().edit {
            putStringSet(
                resourceString(R.string.setting_override_encrypted_dns_v2_key),
                normalizedServers?.toSet(),
            )
        }

        // Preferences are written even after the view is gone; only the display refresh is
        // skipped.
        if (isAdded && _binding !== null) {
            showServers(servers)
        }
    }

    /**
     * Membership comes from preferences and order from the displayed list, with newly saved
     * entries appended. For example, with shown [b, a] and saved {a, b, c}, the result is [b, a,
     * c]; if a is no longer saved, it is [b, c].
     */
    private fun savedServersInDisplayOrder(): List<String> {
        val persistedServers = AppPrefs.overrideEncryptedDnsServers().orEmpty().toSet()
        return (servers + persistedServers)
            .distinct()
            .filterIndexedTo(mutableListOf()) { _, server -> server in persistedServers }
    }

    /**
     * Collapsing first hides the keyboard from the child's server input, which requires the
     * child's view to exist.
     */
    internal fun startContainerTransform(isEditorExpanded: Boolean, expandOriginView: View?) {
        if (!isEditorExpanded) {
            val addDnsBinding = binding.addEncryptedDnsContainer.getFragment<AddEncryptedDnsFragment>().binding!!
            inputMethodManager().hideSoftInputFromWindow(addDnsBinding.editText.windowToken, 0)
        }

        // Expanding starts from the given origin or the FAB; collapsing always starts from the
        // editor container.
        val startView = if (isEditorExpanded) {
            expandOriginView ?: binding.btnAdd
        } else {
            binding.addEncryptedDnsContainer
        }

        val endView = if (isEditorExpanded) {
            binding.addEncryptedDnsContainer
        } else {
            // Collapsing ends on exitView only while it is still attached, since a row can be
            // removed or recycled. Otherwise it ends on the FAB.
            if (exitView?.isAttachedToWindow == true) {
                exitView!!
            } else {
                binding.btnAdd
            }
        }

        // Elevation goes from 0 to 8dp when expanding and back to 0 when collapsing.
        // EditorTransitionListener gets the direction and the binding.
        val transform = MaterialContainerTransform(requireContext(), isEditorExpanded).apply {
            scrimColor = 0
            drawingViewId = binding.detailBackdropLayout.id
            duration = transitionDuration()
            interpolator = FastOutSlowInInterpolator()
            setPathMotion(MaterialArcMotion())

            this.startView = startView
            this.endView = endView
            addTarget(endView)

            if (isEditorExpanded) {
                startElevation = 0f
                endElevation = dpToPx(8f).toFloat()
            } else {
                startElevation = dpToPx(8f).toFloat()
                endElevation = 0f
            }

            addListener(EditorTransitionListener(this@OverrideEncryptedDnsFragment, isEditorExpanded, binding))
        }
        // Started before the visibility changes below, which form the end state the transform
        // animates to.
        TransitionManager.beginDelayedTransition(binding.detailBackdropLayout, transform)

        startView.visibility = View.INVISIBLE
        endView.visibility = View.VISIBLE

        // Mask and back callback follow the editor state; this flag is what onSaveInstanceState
        // saves.
        binding.mask.isVisible = isEditorExpanded
        onBackPressedCallback.isEnabled = isEditorExpanded
    }

    /**
     * Checks run in order: the edited server was deleted meanwhile, so close the editor; the input
     * does not parse, so show an error and keep the editor open; the server is a duplicate, so
     * refresh and warn; otherwise apply it in the view's lifecycle scope.
     */
    internal fun verifyAndAdd(uri: String, originalServer: String?) {
        if (verificationDialog != null) return

        val currentServers = savedServersInDisplayOrder()
        if (originalServer != null && originalServer !in currentServers) {
            closeDeletedServerEditor(currentServers)
            return
        }

        val server = EncryptedDnsServerParser.parse(uri)
        if (server == null) {
            SnackbarUtils.show(binding.detailBackdropLayout, R.string.setting_override_encrypted_dns_format_error)
            return
        }
        if (DnsServerChecks.isDuplicate(currentServers, server, originalServer)) {
            showServers(currentServers)
            SnackbarUtils.show(binding.detailBackdropLayout, R.string.encrypted_dns_server_existed)
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            applyVerifiedServer(server, originalServer)
        }
    }

    /**
     * Recomputes the order, since the list may have changed after verifyAndAdd checked it. An edit
     * replaces in place, so editing b to d in [a, b, c] gives [a, d, c]; a new server is appended,
     * giving [a, b, c, d].
     */
    fun applyVerifiedServer(server: EncryptedDnsServer, originalServer: String?) {
        val currentOrder = savedServersInDisplayOrder()
        val updatedOrder = if (originalServer == null) {
            currentOrder + server.address
        } else {
            val serverPosition = currentOrder.indexOf(originalServer)
            if (serverPosition < 0) {
                null
            } else {
                currentOrder.toMutableList().also {
                    it[serverPosition] = server.address
                }
            }
        }

        if (updatedOrder == null) {
            closeDeletedServerEditor(currentOrder)
            return
        }

        if (DnsServerChecks.isDuplicate(currentOrder, server, originalServer)) {
            showServers(currentOrder)
            SnackbarUtils.show(binding.detailBackdropLayout, R.string.encrypted_dns_server_existed)
            return
        }

        // Collapses the editor first; saveServers then persists the list and refreshes the
        // display.
        startContainerTransform(false, null)
        saveServers(updatedOrder)
        SnackbarUtils.show(binding.detailBackdropLayout, R.string.override_encrypted_dns_server_saved)
    }

    /**
     * Used when the server being edited is no longer saved: collapses the editor, shows the
     * current list and reports the deletion.
     */
    private fun closeDeletedServerEditor(currentOrder: List<String>) {
        startContainerTransform(false, null)
        showServers(currentOrder)
        SnackbarUtils.show(binding.detailBackdropLayout, R.string.override_encrypted_dns_server_deleted)
    }

    /**
     * Null when there is no view, unlike binding, which throws.
     */
    internal val listView get() = _binding?.recyclerView
}
