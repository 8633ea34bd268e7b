/*
 * Registry keeps listeners by key in insertion order, along with one current value. Dispatcher's
 * prepare copies its active result into that value, and notifyEntry then hands it to one entry's
 * listener.
 */
package app.listeners

import app.core.PendingResult

data class ListenerKey(val id: Int)

class ListenerEntry(val listener: (Any?) -> Unit)

/** The listeners by key, and the value that [notifyEntry] hands them. */
class ListenerRegistry {
    val lock = Any()
    val listeners = LinkedHashMap<ListenerKey, ListenerEntry>()
    var value: Any? = null

    fun notifyEntry(entry: ListenerEntry?) {
        // A null entry is skipped; the listener gets whatever value is set at call time.
        entry?.listener?.invoke(value)
    }
}

/** Hands the active result to the registry's listeners: the selected ones, or all when none are. */
class ListenerDispatcher(var registry: ListenerRegistry?) {
    var activeResult: PendingResult? = null
    var selectedKeys: HashSet<ListenerKey>? = null

    /** Makes the active result the value that the registry hands on. */
    fun prepare() {
        // With no active result the value becomes null; with no registry, nothing changes.
        registry?.value = activeResult?.result
    }
}
