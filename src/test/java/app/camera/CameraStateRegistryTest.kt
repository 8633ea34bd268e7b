/*
 * Checks that a camera's state reaches only the listener whose id matches, and is delivered while
 * the registry lock is not held. Also checks the printed form of the error state.
 */
package app.camera

import app.pipe.CameraError
import app.pipe.CameraEvent
import app.pipe.CameraKey
import org.junit.Assert.assertEquals
import org.junit.Test

class CameraStateRegistryTest {
    @Test
    fun stateReachesTheCamerasListenerOutsideTheLock() {
        val registry = CameraStateRegistry()
        val heard = ArrayList<Pair<CameraEvent, Boolean>>()
        // Each event is recorded together with whether the thread holds registry.lock at that
        // moment.
        registry.cameras[CameraKey("0")] = CameraRecord { heard.add(it to Thread.holdsLock(registry.lock)) }
        registry.dispatchCameraState("0", 3, true)
        // Camera 1 has no record, so only event (3, true) arrives, and false shows the lock was
        // free during delivery.
        registry.dispatchCameraState("1", 4, false)
        assertEquals(listOf(CameraEvent(3, true) to false), heard)
    }

    @Test
    fun errorStatePrintsTheLastError() {
        // The printed form shows the last error, or null, using that error's own toString.
        assertEquals("Error(lastCameraError=null)", CameraErrorState(null).toString())
        val error = CameraError()
        assertEquals("Error(lastCameraError=$error)", CameraErrorState(error).toString())
    }
}
