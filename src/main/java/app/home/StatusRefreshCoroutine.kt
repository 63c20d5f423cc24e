/*
 * Suspend block for scope.launch that calls the view model's refresh with null.
 */
package app.home

import kotlinx.coroutines.CoroutineScope

class StatusRefreshCoroutine(
    private val repository: HomeViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repository.refresh(null)
    }

}
