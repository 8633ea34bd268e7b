/*
 * Takes the level first and passes it on to Log.isLoggable, which takes the tag first.
 */
package app.log

import android.util.Log

object Logger {
    fun isLoggable(level: Int, tag: String) = Log.isLoggable(tag, level)
}
