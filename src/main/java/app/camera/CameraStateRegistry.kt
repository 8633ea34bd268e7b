/*
 * Routes a camera's state change as an event to the listener of the record stored under that
 * camera's key. An unknown ID is dropped, and the lock is held only for the lookup, not while the
 * listener runs.
 */
package app.camera

import app.pipe.CameraEvent
import app.pipe.CameraKey

class CameraStateRegistry {

    val lock = Any()
    val cameras = LinkedHashMap<CameraKey, CameraRecord>()

    fun dispatchCameraState(cameraId: String, code: Int, enabled: Boolean) {
        val record = synchronized(lock) { cameras[CameraKey(cameraId)] } ?: return
        record.listener.onEvent(CameraEvent(code, enabled))
    }
}
