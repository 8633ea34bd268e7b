/*
 * Builds extra stream combinations; lazyCombinations computes its value once, on first use.
 */
package quirk

import app.support.SurfaceConfigs
import app.support.ValueProvider
import surface.SurfaceKind
import surface.SurfaceSet
import surface.SurfaceSize
import surface.UseCaseDefaults

/** The extra stream combinations that a device supports beside the guaranteed ones. */
object ExtraCombinations {
    val lazyCombinations = lazy(ValueProvider(16))

    /** A PRIV surface of size [first] paired with a PRIV, then a YUV, surface of size [second]. */
    fun forSizes(first: SurfaceSize, second: SurfaceSize) = listOf(SurfaceKind.PRIV, SurfaceKind.YUV).map { kind ->
        SurfaceSet().apply {
            add(SurfaceConfigs.create(SurfaceKind.PRIV, first, UseCaseDefaults.DEFAULT_USE_CASE))
            add(SurfaceConfigs.create(kind, second, UseCaseDefaults.DEFAULT_USE_CASE))
        }
    }
}
