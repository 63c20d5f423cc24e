// Stand-in for androidx.lifecycle.LiveData (lifecycle 2.8.7) as minified (B_2): the data lock, the
// pending value, NOT_SET and setValue that its post runnable uses.
package androidx.lifecycle

abstract class B_2 {
    abstract val a: Any
    abstract var f: Any?

    abstract fun h(value: Any?)

    companion object {
        @JvmField
        val k = Any()
    }
}
