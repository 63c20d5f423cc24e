// Stand-in for the result callback of activity-compose's rememberLauncherForActivityResult
// (activity-compose 1.9.3): hands each result to the latest onResult the state holds.
package app.callbacks

import androidx.activity.result.ActivityResultCallback
import androidx.compose.runtime.State

class StateCallback(private val currentOnResult: State<*>, private val kind: Int) : ActivityResultCallback<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(result: Any?) {
        (currentOnResult.value as (Any?) -> Unit)(result)
    }
}
