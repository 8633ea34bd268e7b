/*
 * Open ids live in an immutable set; withId returns a new set, so an update swaps openIds while
 * holding lock.
 */
package app.snapshot

class SnapshotSource

class StateSnapshot(private val id: Int) {
    fun snapshotId() = id
}

/** The ids of the snapshots that are open, replaced as a whole under [lock]. */
object SnapshotRegistry {
    val lock = Any()
    var openIds = IdSet(emptySet())

    class IdSet(val ids: Set<Int>) {
        fun withId(id: Int) = IdSet(ids + id)
    }
}
