package com.ixtetro.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixtetro.ui.fragment.SettingsFragment

class SettingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First creation only; on recreation the fragment manager restores SettingsFragment itself,
        // so it is never added twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, SettingsFragment())
                commit()
            }
        }
    }
}
