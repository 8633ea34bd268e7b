/*
 * Pending tasks in list order, alongside an optional blocker.
 */
package app.tasks

/** Tasks waiting to run in order; a blocker, while set, holds them back. */
class TaskQueue {
    val pending = ArrayList<Any?>()
    var blocker: Any? = null
}
