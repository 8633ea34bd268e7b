/*
 * dispatch calls output at once on the calling thread; pendingTask and pendingFrame are plain
 * fields, with lock for callers that change them together.
 */
package app.core

/** Hands frames on to [output]; a frame may wait in [pendingFrame] for the [pendingTask] to run. */
class FrameDispatcher(private val output: (Frame) -> Unit) {
    val lock = Any()
    var pendingTask: Runnable? = null
    var pendingFrame: Frame? = null

    fun dispatch(frame: Frame) = output(frame)
}

class Frame

/** An operation queued to run later. */
class QueuedOperation(private val operation: Runnable) {
    fun execute() = operation.run()
}

class ProcessingNode {
    val holder = app.state.StateHolder()
}
