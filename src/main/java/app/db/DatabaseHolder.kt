/*
 * Holds a SQLite database, null until one is set.
 */
package app.db

import android.database.sqlite.SQLiteDatabase

class DatabaseHolder {
    var database: SQLiteDatabase? = null
}
