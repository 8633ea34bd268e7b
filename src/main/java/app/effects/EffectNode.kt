/*
 * Resources that only record that they have ended. EffectNode and EffectOutput each flip a flag,
 * and NodeMap keeps nodes in insertion order. RenderLoop tears down only when checkState runs
 * after closeRequested has been set.
 */
package app.effects

/** An effect node that holds its resources until it is released. */
class EffectNode {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}

/** The effect nodes by what each serves. */
class NodeMap : LinkedHashMap<Any?, EffectNode>()

/** Where an effect writes its frames, open until closed. */
class EffectOutput : java.io.Closeable {
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }
}

/** Renders frames until a close is requested; [checkState] then tears it down. */
class RenderLoop {
    var closeRequested = false
    var isTornDown = false
        private set

    fun checkState() {
        // A check made before the request leaves the loop running; once torn down, it stays so.
        if (closeRequested) isTornDown = true
    }
}
