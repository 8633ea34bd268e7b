/*
 * Wraps an activity's refresh work, and a runnable that waits to run; refresh runs the work on the
 * calling thread.
 */
package app.activity

/** Hosts an activity; refresh runs the work that brings it up to date. */
class ActivityHost(private val refreshWork: Runnable) {
    companion object {
        fun refresh(host: ActivityHost) = host.refreshWork.run()
    }
}

/** A runnable that waits to be run once. */
class DeferredRunnable(var pending: Runnable?)
