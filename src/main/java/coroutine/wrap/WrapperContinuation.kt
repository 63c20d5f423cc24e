package coroutine.wrap

import app.session.DeviceIdProvider
import kotlinx.coroutines.CoroutineScope

// Coroutine body that returns the result of the owner's getOrCreateId
class WrapperContinuation(val owner: DeviceIdProvider) : suspend (CoroutineScope) -> Any? {

    /**
     * The scope is ignored. The result is whatever getOrCreateId returns.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return owner.getOrCreateId()
    }
}
