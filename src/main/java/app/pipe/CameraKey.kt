/*
 * Data classes give value equality, so keys match by id and events by code and flag.
 */
package app.pipe

/** Identifies a camera by its id: equal ids are equal keys. */
data class CameraKey(val cameraId: String)

/** A camera's state change: its code and whether the camera is enabled. */
data class CameraEvent(val code: Int, val enabled: Boolean)

class CameraError
