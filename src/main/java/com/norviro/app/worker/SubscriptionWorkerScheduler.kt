/*
 * Schedules and cancels the periodic SubscriptionWorker under its unique work name, requiring a
 * connected network. Calling schedule again with another interval updates the existing request.
 */
package com.norviro.app.worker

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

@StabilityInferred(parameters = 0)
class SubscriptionWorkerScheduler(private val context: Context) {

    fun schedule(intervalHours: Long = 24) {
        // For example, 0 or -5 becomes 1 hour, and 24 stays 24.
        val clampedInterval = intervalHours.coerceAtLeast(1)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<SubscriptionWorker>(
            clampedInterval, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                SubscriptionWorker.WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
    }

    /**
     * Removes whichever request schedule enqueued, by its unique name.
     */
    fun cancel() {
        WorkManager.getInstance(context)
            .cancelUniqueWork(SubscriptionWorker.WORK_NAME)
    }
}
