// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult (core 1.13.1,
// package-private, minified as i0.d_2): a result code.
package i0

class d_2(@JvmField val a: Int)
