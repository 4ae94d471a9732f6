package main

import androidx.fragment.app.FragmentActivity

/** The main screen's presenter: holds its repository and the activity that hosts it. */
class MainPresenter(val repository: MainRepository) {
    var host: FragmentActivity? = null
}
