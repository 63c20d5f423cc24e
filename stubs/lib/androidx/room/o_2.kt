// Stand-in for androidx.room.InvalidationTracker (room-runtime 2.6.1) as minified (o_2): the members
// its refresh runnable uses, with the database as the minified code calls it.
package androidx.room

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock

abstract class o_2 {
    /** database */
    abstract val a: Database

    /** pendingRefresh, cleanupStatement, observerMap */
    abstract val f: AtomicBoolean
    abstract val h: SupportSQLiteStatement?
    abstract val k: Iterable<*>

    /** ensureInitialization */
    abstract fun c(): Boolean

    /** RoomDatabase's members as the minified code calls them. */
    abstract class Database {
        abstract fun query(query: SupportSQLiteQuery): Cursor

        abstract fun `getCloseLock$room_runtime_release`(): Lock

        abstract fun inTransaction(): Boolean

        abstract fun getOpenHelper(): SupportSQLiteOpenHelper
    }
}
