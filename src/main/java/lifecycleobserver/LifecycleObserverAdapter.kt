package lifecycleobserver

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.home.HomeViewModel

/** Home's lifecycle observer (kind 1): each return to the foreground refreshes the subscription. */
class LifecycleObserverAdapter(
    private val viewModel: HomeViewModel,
    private val kind: Int,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshSubscriptionNow()
    }
}
