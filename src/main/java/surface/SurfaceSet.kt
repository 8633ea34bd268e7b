/*
 * A combination is a list of surface configs; kinds and sizes are enums, and the default use case
 * is the camera2 default constant.
 */
package surface

import android.hardware.camera2.CameraMetadata
import app.support.SurfaceConfigs

/** The surfaces that one stream combination uses together. */
class SurfaceSet : ArrayList<SurfaceConfigs>()

enum class SurfaceKind { PRIV, YUV }

enum class SurfaceSize { X_VGA, S720P_16_9, S1080P_16_9, S1080P_4_3, S1440P_16_9, UHD, MAXIMUM_16_9, MAXIMUM_4_3 }

object UseCaseDefaults {
    const val DEFAULT_USE_CASE = CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_DEFAULT
}
