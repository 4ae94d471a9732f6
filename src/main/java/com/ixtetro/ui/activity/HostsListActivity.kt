/*
 * Screen whose whole content is HostsListFragment.
 */
package com.ixtetro.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixtetro.ui.fragment.HostsListFragment

/** The hosts list screen (DNS settings → hosts): hosts HostsListFragment. */
class HostsListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores HostsListFragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, HostsListFragment())
                .commit()
        }
    }
}
