/*
 * Small holders that DispatchingFunction's kinds act on, each giving one kind the job, channel,
 * deque or map it changes.
 */
package app.camera

import android.graphics.Typeface
import android.hardware.camera2.CaptureResult
import app.async.CompletableWork
import app.async.Task
import app.channels.EventChannel
import app.effects.NodeMap
import java.nio.ByteBuffer

interface SessionHandle

/**
 * Each handle gets its own fresh CompletableWork unless one is passed in.
 */
class SessionHandleImpl(val job: CompletableWork = CompletableWork()) : SessionHandle

class GraphScope(val scope: Task)

class SessionScope(val scope: Task)

class ActiveCamera

data class ActiveCameraChanged(val activeCamera: ActiveCamera)

/** Tells its holder's channel which camera is active. */
class ActiveCameraTracker(val holder: Holder) {
    class Holder(val channel: EventChannel)
}

/** Requests waiting their turn, and the effect nodes that serve them. */
class RequestBuffer {
    /**
     * Requests wait in arrival order; nodes stays null until set.
     */
    val pending = ArrayDeque<Any?>()
    var nodes: NodeMap? = null
}

/** A frame's metadata: its value for each capture result key. */
class FrameMetadata(private val values: Map<CaptureResult.Key<*>, Any?>) {
    /**
     * Returns null both for a key that is absent and for a key mapped to null.
     */
    fun get(key: CaptureResult.Key<*>) = values[key]
}

/** A font's typeface and the emoji metadata that it carries. */
data class EmojiMetadata(val typeface: Typeface, val metadata: ByteBuffer)
