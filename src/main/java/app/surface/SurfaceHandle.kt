/*
 * Release flags for surfaces, and a runnable that switches on kind and does nothing for kinds
 * other than 15.
 */
package app.surface

import androidx.concurrent.futures.k_2

/** A surface in use until it is released. */
class SurfaceHandle {
    var isReleased = false
        private set

    /**
     * Only sets the flag; a second call changes nothing.
     */
    fun release() {
        isReleased = true
    }
}

/** A Runnable whose kind picks the job. Kind 15 completes the two completers. */
class CompositeRunnable(val kind: Int, val target: Any?, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            15 -> {
                (first as k_2<Any?>).b(null)
                (second as k_2<Any?>).b(null)
            }
        }
    }
}
