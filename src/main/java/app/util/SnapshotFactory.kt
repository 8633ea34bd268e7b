/*
 * Names the function type that makes snapshots, and wraps Trace.beginSection, which needs a
 * matching endSection on the same thread.
 */
package app.util

import android.os.Trace
import app.snapshot.SnapshotSource

/** Takes a new snapshot of a source. */
typealias SnapshotFactory = (SnapshotSource) -> Any?

object Tracing {
    fun begin(name: String) = Trace.beginSection(name)
}
