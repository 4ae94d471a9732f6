/*
 * Shows a card with a toggle group of direct, global and rule-based buttons for the outbound mode.
 * On view creation it checks the button that matches the current outboundMode value. Only after
 * that does it attach an OutboundModeCheckedListener, built from the view, to the group.
 */
package com.ixtetro.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.app.core.OutboundMode
import com.app.databinding.OutboundModeBinding
import com.app.ui.listener.OutboundModeCheckedListener
import com.app.ui.settings.outboundMode
import com.ixtetro.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class OutboundModeFragment : Fragment() {
    private lateinit var binding: OutboundModeBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_outbound_mode, container, false)
        // Bind the layout's views by hand; fail on the first one that is missing
        var missingId = R.id.direct
        val direct = view.findViewById<MaterialButton>(R.id.direct)
        if (direct != null) {
            missingId = R.id.global
            val global = view.findViewById<MaterialButton>(R.id.global)
            if (global != null) {
                missingId = R.id.group
                val group = view.findViewById<MaterialButtonToggleGroup>(R.id.group)
                if (group != null) {
                    missingId = R.id.rule_based
                    val ruleBased = view.findViewById<MaterialButton>(R.id.rule_based)
                    if (ruleBased != null) {
                        missingId = R.id.title
                        val title = view.findViewById<MaterialTextView>(R.id.title)
                        if (title != null) {
                            // The cast assumes the layout root is a MaterialCardView; any other
                            // root throws ClassCastException.
                            binding = OutboundModeBinding(view as MaterialCardView, direct, global, group, ruleBased, title)
                            return binding.root
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each mode maps to one button ID; Rule maps to the rule_based button.
        when(outboundMode.value) {
            OutboundMode.Global -> binding.group.check(R.id.global)
            OutboundMode.Direct -> binding.group.check(R.id.direct)
            OutboundMode.Rule -> binding.group.check(R.id.rule_based)
        }
        // The listener is added after the initial check, so selecting the saved mode is not passed
        // to it. In the reverse order, that programmatic check would reach the listener as if the
        // user had chosen it.
        binding.group.addOnButtonCheckedListener(OutboundModeCheckedListener(view))
    }
}
