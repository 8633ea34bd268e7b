/*
 * Holds a recomposer loop's state for the shutdown steps that read and change it under stateLock.
 * These are the closed flag, the runner job, the continuation waiting for work and the close
 * cause, with state moving to ShuttingDown and then ShutDown.
 */
package app.compose

import app.async.Task
import app.state.StateHolder
import kotlin.coroutines.Continuation

enum class LoopState { ShutDown, ShuttingDown }

/** The recomposer's loop: its state, the runner job and the continuation that waits for work. */
class RecomposeLoop {
    val stateLock = Any()
    val state = StateHolder()
    var runnerJob: Task? = null
    var closed = false
    var pendingContinuation: Continuation<Unit>? = null
    var closeCause: Throwable? = null
}

/** Keeps the values read. */
class ReadTracker {
    /**
     * LinkedHashSet keeps first-read order and drops repeated values.
     */
    val values = LinkedHashSet<Any?>()

    fun record(value: Any?) {
        values.add(value)
    }
}
