package com.app.network

import com.android.volley.VolleyError

/** The outcome of one request. */
interface ResponseListener<T> {
    fun onSuccess(response: T)
    fun onError(error: VolleyError)
}
