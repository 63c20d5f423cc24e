// Stand-in for the minified merged value class that carries room's query text
// (androidx.sqlite.db.SimpleSQLiteQuery, sqlite 2.4.0) with an int tag.
package app.support

class TaggedValue(@JvmField val value: Any?, @JvmField val tag: Int)
