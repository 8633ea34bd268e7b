/*
 * Holds a pre-scaling crop rectangle alongside scaled and originally selected child sizes.
 */
package sizing

import android.graphics.Rect
import android.util.Size

data class PreferredChildSize(
  val cropRectBeforeScaling: Rect,
  val childSizeToScale: Size,
  val originalSelectedChildSize: Size,
)
