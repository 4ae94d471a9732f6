/*
 * Runs when the editor's container transform ends and acts by the direction it ran: it moves focus
 * into the editor or brings back the add button. The two secondary constructors map the hosts list
 * and the encrypted DNS list onto the same editor and button pair.
 */
package unnamed

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixtetro.ui.fragment.HostsListFragment
import com.ixtetro.ui.fragment.OverrideEncryptedDnsFragment

/**
 * Ends the editor's container transform: an opened editor takes the focus and the keyboard, a
 * closed one gives the add button back.
 */
class EditorTransitionListener(
    private val editor: View,
    private val addButton: FloatingActionButton,
    private val expanded: Boolean,
) : TransitionListenerAdapter() {

    /**
     * Hosts list: the fragment itself is not kept, only its add container and add button.
     */
    constructor(fragment: HostsListFragment, binding: HostsListBinding, out: Boolean) :
        this(binding.addHostContainer, binding.add, out)

    constructor(fragment: OverrideEncryptedDnsFragment, expanded: Boolean, binding: FragmentOverrideEncryptedDnsBinding) :
        this(binding.addEncryptedDnsContainer, binding.btnAdd, expanded)

    override fun onTransitionEnd(transition: Transition) {
        if (expanded) {
            // The keyboard is requested only if the editor took the focus; findFocus then gives
            // the child view that holds it.
            if (editor.requestFocus()) {
                editor.findFocus()?.let { input ->
                    input.context.getSystemService(InputMethodManager::class.java)
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        } else if (!addButton.isShown) {
            // The isShown check skips show() when the button is already visible.
            addButton.show()
        }
    }
}
