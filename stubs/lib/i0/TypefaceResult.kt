// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult (core 1.13.1,
// package-private): a result code.
package i0

class TypefaceResult(@JvmField val a: Int)
