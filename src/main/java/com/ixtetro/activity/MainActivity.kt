/*
 * Sets the main screen's content and builds a repository over a new DataSource with a presenter
 * over it. It then attaches the presenter to this activity and registers it with the registry that
 * PresenterRegistries.get(false) returns.
 */
package com.ixtetro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import main.MainPresenter
import main.MainRepository
import registry.PresenterRegistries
import source.DataSource

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558428)
        val repository = MainRepository(DataSource())
        val presenter = MainPresenter(repository)
        val registry = PresenterRegistries.get(false)
        // The host is set before registration, so the presenter already has it when it is
        // registered.
        presenter.host = this
        registry.register(presenter)
    }

    companion object {
        /** The intent that opens the app's main screen. */
        @JvmStatic
        fun launch(context: Context): Intent = Intent(context, MainActivity::class.java)
    }
}
