/*
 * Runs as a WorkManager coroutine worker that calls updateExternalResources on the IO dispatcher
 * and returns the Result that call produces.
 */
package com.ixtetro.common

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("unused") // Called from Android framework code.
class UpdateExternalResourcesWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) { updateExternalResources() }
    }
}
