// Stand-in for androidx.sqlite.db.SupportSQLiteOpenHelper.Callback (sqlite 2.4.0) as minified
// (androidx.appcompat.widget.v_2): the callback type app.database.config.DatabaseConfig holds.
package androidx.appcompat.widget

abstract class v_2
