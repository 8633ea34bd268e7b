/*
 * Holds the most recent camera error, which may be null, as a camera status.
 */
package app.camera

import app.pipe.CameraError

data class CameraErrorState(val lastCameraError: CameraError?) : CameraStatus {
    override fun toString(): String = "Error(lastCameraError=$lastCameraError)"
}
