/*
 * The method value is computed once, on first read.
 */
package sqlite

import app.support.ValueProvider

object SqliteReflection {
    /** SQLiteDatabase's hidden getThreadSession, or null where it can't be had. */
    val threadSessionMethod = lazy(ValueProvider(19))
}
