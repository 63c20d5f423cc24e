// Stand-in for a navigation-compose listener (navigation-compose 2.8.5, internal) that a
// DisposableEffect registers and takes off again on dispose.
package app.navigation2

abstract class NavigationListener {
    abstract fun remove()
}
