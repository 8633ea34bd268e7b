package app.sqlite

typealias SqlDatabase = android.database.sqlite.SQLiteDatabase
