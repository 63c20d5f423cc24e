// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper (sqlite-framework 2.4.0,
// internal): the writable database it opens.
package app.database.helper

import androidx.sqlite.db.SupportSQLiteDatabase

abstract class OpenHelper {
    abstract fun writableDatabase(): SupportSQLiteDatabase
}
