/*
 * Bundles the context, an optional database name, the open-helper callback and two flags for
 * destructive migration and multi-instance use.
 */
package app.database.config

import android.content.Context
import androidx.sqlite.db.SupportSQLiteOpenHelper

class DatabaseConfig(
    @JvmField val context: Context,
    @JvmField val name: String?,
    @JvmField val callback: SupportSQLiteOpenHelper.Callback,
    @JvmField
    val allowDestructiveMigration: Boolean,
    @JvmField val multiInstance: Boolean
) {
}
