// Stand-in for a minified library holder of two references that a posted runnable clears.
package app.holders

abstract class ClearableHolder {
    abstract var first: Any?
    abstract var second: Any?
}
