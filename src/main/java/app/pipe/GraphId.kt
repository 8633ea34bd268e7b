/*
 * A graph name, plus one counter shared by every GraphId in the process.
 */
package app.pipe

import app.atomic.AtomicCounter

data class GraphId(val name: String) {
    companion object {
        /** Numbers the graphs, so that no two get the same name. */
        val counter = AtomicCounter()
    }
}

class GraphConfig
