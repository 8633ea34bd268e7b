/*
 * A one-shot job guarded by its own monitor, plus helpers that cancel it or run work inline.
 * complete records the cause and takes the handlers under the lock, then runs them outside it on
 * the calling thread. A handler added after completion runs at once in onCompletion.
 */
package app.async

import java.util.concurrent.CancellationException

/**
 * A job that completes once, normally or by cancellation. Completion handlers run when it
 * completes, or at once when it already has, with the cause it completed with.
 */
class Task {
    private val handlers = ArrayList<(Throwable?) -> Unit>()
    private var completed = false
    private var cause: Throwable? = null

    /**
     * Only a completion with a CancellationException counts as cancelled, including one made by
     * cancel; a normal end or another failure does not.
     */
    val isCancelled get() = synchronized(this) { completed && cause is CancellationException }

    fun cancel(cause: CancellationException?) {
        // A null cause becomes a fresh CancellationException, so isCancelled is true afterwards.
        complete(cause ?: CancellationException("Task was cancelled"))
    }

    /** Completes with [cause] (null for normal completion); false when already completed. */
    fun complete(cause: Throwable? = null): Boolean {
        val toRun = synchronized(this) {
            if (completed) return false
            completed = true
            this.cause = cause
            // Copying and then clearing hands each handler out once; any handler added later runs
            // straight away.
            handlers.toList().also { handlers.clear() }
        }
        for (handler in toRun) handler(cause)
        return true
    }

    fun onCompletion(handler: (Throwable?) -> Unit) {
        synchronized(this) {
            if (!completed) {
                handlers.add(handler)
                return
            }
        }
        // cause was written under the same lock before completed was set, so this read sees it.
        handler(cause)
    }
}

/** Cancels scopes and runs blocking work to its end. */
object Scopes {
    fun cancel(scope: Task) = scope.cancel(null)

    /** Runs [task] on the calling thread and returns when it has ended. */
    fun block(task: Runnable) = task.run()
}
