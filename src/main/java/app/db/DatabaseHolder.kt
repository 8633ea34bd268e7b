package app.db

import app.sqlite.SqlDatabase

class DatabaseHolder {
    var database: SqlDatabase? = null
}
