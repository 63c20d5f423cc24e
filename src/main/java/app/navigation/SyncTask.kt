package app.navigation

/** What RoutingActionDispatcher kinds 12 and up refresh. */
fun interface SyncTask {
    fun refresh()
}
