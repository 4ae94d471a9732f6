package com.app.core

import androidx.lifecycle.MutableLiveData

/** The number of connections the VPN holds open; the VPN service sets it. */
object ConnectionCounter {
    val activeConnections = MutableLiveData(0)
}
