// Stand-in for androidx.core.provider.CallbackWithHandler (core 1.13.1, package-private):
// onTypefaceResult.
package A

import i0.TypefaceResult

abstract class CallbackWithHandler {
    abstract fun deliverResult(result: TypefaceResult)
}
