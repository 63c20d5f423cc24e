package app.database.config

import android.content.Context
import androidx.appcompat.widget.v_2

/**
 * Read-only options bundle; every field is fixed at construction.
 */
class DatabaseConfig(
    @JvmField val context: Context,
    @JvmField val name: String?,
    @JvmField val callback: v_2,
    @JvmField
    val allowDestructiveMigration: Boolean,
    @JvmField val multiInstance: Boolean
) {
}
