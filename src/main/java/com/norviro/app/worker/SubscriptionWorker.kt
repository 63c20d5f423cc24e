/*
 * Refreshes the subscription's server list in the background. doWork reads the saved URL,
 * refreshes the server selector, fetches the subscription on the IO dispatcher, then hands the
 * fetched servers to automatic selection. A blank URL ends the run as success with no fetch. A
 * failed fetch is a success when cached servers exist and a retry otherwise, and exceptions also
 * retry.
 */
package com.norviro.app.worker

import android.content.Context
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norviro.app.data.model.SubscriptionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import app.di.ServiceLocator

@StabilityInferred(parameters = 1)
class SubscriptionWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val preferences = ServiceLocator.preferences(applicationContext)
        val subscriptionRepository = ServiceLocator.subscriptionRepository(applicationContext)
        val serverSelector = ServiceLocator.serverSelector(applicationContext)

        // first() takes the currently stored value and stops collecting.
        val url = preferences.subscriptionUrlFlow.first() as String
        if (url.isBlank()) {
            Log.d(TAG, "No subscription URL set, skipping refresh")
            return Result.success()
        }

        return try {
            // This runs before the fetch on the worker's own dispatcher, not IO; if it throws, the
            // fetch is skipped and the run retries.
            serverSelector.refresh()
            when (val result = withContext(Dispatchers.IO) { subscriptionRepository.fetchSubscription(url) }) {
                is SubscriptionResult.Success -> {
                    serverSelector.autoSelect(result.subscription.servers)
                    Log.d(TAG, "Subscription updated: ${result.subscription.servers.size} servers")
                    Result.success()
                }
                is SubscriptionResult.Error -> {
                    Log.w(TAG, "Subscription update failed: ${result.message}")
                    // With cached servers the run ends as success and waits for the next period;
                    // with none, WorkManager retries with backoff.
                    if (result.cachedServers.isNotEmpty()) {
                        Result.success()
                    } else {
                        Result.retry()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Worker exception", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "SubscriptionWorker"
        /**
         * Unique work name that SubscriptionWorkerScheduler uses to enqueue and cancel this
         * worker.
         */
        const val WORK_NAME = "subscription_refresh"
    }
}
