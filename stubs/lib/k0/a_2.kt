// Stand-in for androidx.core.util.Consumer (core 1.13.1) as minified (k0.a_2): accept.
package k0

interface a_2 {
    fun a(result: Any?)
}
