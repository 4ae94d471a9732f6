package com.app.ui.listener

import androidx.lifecycle.Observer
import com.ixtetro.ui.fragment.ActiveConnectionsFragment

/** Writes the active-connection count into its card. */
class ConnectionCountObserver(private val fragment: ActiveConnectionsFragment) : Observer<Int> {
    override fun onChanged(count: Int) {
        fragment.binding.count.text = count.toString()
    }
}
