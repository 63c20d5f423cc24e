/*
 * Watches seven subscription store flows, packing five usage values into a list and status with
 * message into a pair, then sends each changed combined pair to a HomeCollector tagged 2.
 */
package app.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class SubscriptionHeaderCollectContinuation(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
) {

    suspend fun run() {
        val store = viewModel.subscriptionStore
        // combine emits only after every source has emitted once, so the collector sees nothing
        // until all seven flows have a value.
        val usage = combine(
            store.title,
            store.usedBytes,
            store.totalBytes,
            store.expireAt,
            store.lastFetchAt,
        ) { title, usedBytes, totalBytes, expireAt, lastFetchAt ->
            listOf(title, usedBytes, totalBytes, expireAt, lastFetchAt)
        }
        val status = combine(store.status, store.message) { status, message ->
            status to message
        }
        // Merge both groups and only pass on changed values to the shared collector
        combine(usage, status) { usageValues, statusValues ->
            scope.ensureActive()
            usageValues to statusValues
        }
            .distinctUntilChanged()
            .collect(HomeCollector(viewModel, 2))
    }
}
