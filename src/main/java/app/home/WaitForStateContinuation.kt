/*
 * Suspends until the server selector's waitForState returns and does nothing more.
 */
package app.home

class WaitForStateContinuation(
    private val viewModel: HomeViewModel,
) {

    suspend fun run() {
        viewModel.serverSelector.waitForState()
    }
}
