/*
 * Gives a job completion handler whose behaviour is picked by kind. Kind 12 records the stored
 * cause as the loop's close cause and marks the loop shut down, both under the loop's state lock,
 * so anyone holding that lock sees both change together. Any other kind does nothing.
 */
package app.actions

import app.compose.LoopState
import app.compose.RecomposeLoop

/**
 * The handler run when a job completes; kind picks what it finishes and the type target must
 * have. Kind 12 finishes a RecomposeLoop's shutdown with the cause the action was built with.
 */
class CompletionAction(val kind: Int, val target: Any?, val cause: Throwable?) : (Throwable?) -> Unit {
    /**
     * The job's own completionCause is not used; the cause fixed at construction is the one
     * recorded.
     */
    override fun invoke(completionCause: Throwable?) {
        when (kind) {
            12 -> {
                val loop = target as RecomposeLoop
                synchronized(loop.stateLock) {
                    loop.closeCause = cause
                    loop.state.update(LoopState.ShutDown)
                }
            }
        }
    }
}
