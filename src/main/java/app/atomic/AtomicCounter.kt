/*
 * An int field that updater changes atomically; newUpdater needs it volatile and reachable by
 * name, which JvmField makes possible.
 */
package app.atomic

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/** A counter that [updater] changes atomically. */
class AtomicCounter {
    @Volatile
    @JvmField
    var value = 0

    companion object {
        val updater: AtomicIntegerFieldUpdater<AtomicCounter> =
            AtomicIntegerFieldUpdater.newUpdater(AtomicCounter::class.java, "value")
    }
}
