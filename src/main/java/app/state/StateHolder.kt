/*
 * current changes only through update; queue is a deque that callers add to directly.
 */
package app.state

/** Holds the current state and the queue of states still to come. */
class StateHolder {
    val queue = ArrayDeque<Any?>()
    var current: Any? = null
        private set

    fun update(value: Any?) {
        current = value
    }
}
