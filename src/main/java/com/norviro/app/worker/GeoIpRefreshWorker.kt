/*
 * Runs a weekly background refresh of the GeoIP store through WorkManager. doWork reports success
 * only for a positive count from store.refresh(); a null, zero or negative count, or any
 * exception, makes WorkManager retry. schedule and cancel share WORK_NAME, so scheduling again
 * keeps the existing request.
 */
package com.norviro.app.worker

import android.content.Context
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.di.ServiceLocator
import java.util.concurrent.TimeUnit

@StabilityInferred(parameters = 1)
class GeoIpRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = ServiceLocator.geoIpStore(applicationContext)
        return try {
            val count = withContext(Dispatchers.IO) { store.refresh() }
            // A count of 0 cidrs is treated like null and triggers a retry instead of completing
            // this period's run.
            if (count != null && count > 0) {
                Log.i(TAG, "GeoIP refreshed: $count cidrs")
                Result.success()
            } else {
                Log.w(TAG, "GeoIP refresh returned no data, will retry later")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "GeoIP refresh failed", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "GeoIpWorker"
        const val WORK_NAME = "geoip_refresh"

        fun schedule(context: Context) {
            // The 7-day period applies only while a connected network is available.
            val request = PeriodicWorkRequestBuilder<GeoIpRefreshWorker>(7, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // With KEEP, an already enqueued request under this name is left untouched, so calling
            // schedule repeatedly does not reset the weekly timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
