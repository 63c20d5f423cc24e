// Stand-in for androidx.core.provider.CallbackWithHandler (core 1.13.1, package-private):
// onTypefaceResult.
package A

import i0.d_2

abstract class CallbackWithHandler {
    abstract fun deliverResult(result: d_2)
}
