/*
 * Groups the output configurations built for a capture session: all outputs, the deferred ones, an
 * optional postview output and the surface mapping.
 */
package app.camera

import android.hardware.camera2.params.OutputConfiguration

data class OutputConfigurations(
    val all: ArrayList<OutputConfiguration>,
    val deferred: LinkedHashMap<*, *>,
    val postviewOutput: OutputConfiguration?,
    val outputSurfaceMap: LinkedHashMap<*, *>
)
