/*
 * Only sets a fixed content view; it holds no state and returns no result.
 */
package com.ixtetro.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class ProxyGroupActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558429)
    }
}
