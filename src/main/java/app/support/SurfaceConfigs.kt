/*
 * A value type for one stream surface; create builds the same data class, so equal arguments give
 * equal configs.
 */
package app.support

import surface.SurfaceKind
import surface.SurfaceSize

/** One surface of a stream combination: its kind, its size and the stream use case. */
data class SurfaceConfigs(val kind: SurfaceKind, val size: SurfaceSize, val useCase: Int) {
    companion object {
        fun create(kind: SurfaceKind, size: SurfaceSize, useCase: Int) = SurfaceConfigs(kind, size, useCase)
    }
}
