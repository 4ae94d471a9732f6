package com.app.network

import com.android.volley.VolleyError

/** The answer of a request, or its failure. */
interface ResponseListener<T> {
    fun onSuccess(result: T)

    fun onError(error: VolleyError)
}
