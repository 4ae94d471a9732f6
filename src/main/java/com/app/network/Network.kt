package com.app.network

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.ixtetro.log.AppHolder

/** The app's one Volley request queue. */
object Network {
    @JvmStatic
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(AppHolder.getContext()) }
}
