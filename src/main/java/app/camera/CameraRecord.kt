/*
 * Pairs a camera with its event listener; as a fun interface, Listener can be a lambda.
 */
package app.camera

import app.pipe.CameraEvent

/** A registered camera and the listener that gets its state changes. */
class CameraRecord(val listener: Listener) {
    fun interface Listener {
        fun onEvent(event: CameraEvent)
    }
}

interface CameraStatus
