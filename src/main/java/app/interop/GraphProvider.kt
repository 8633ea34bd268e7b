/*
 * Creates camera graphs through a factory that carries a closed flag and a lock for callers, and
 * tracks a pending session job.
 */
package app.interop

import app.async.CompletableWork
import app.pipe.GraphConfig
import app.pipe.GraphId

/** Gives camera graphs from its factory. */
class GraphProvider {
    val factory = Factory()

    class Factory {
        val lock = Any()
        var closed = false

        // create neither checks closed nor numbers the graph; the caller supplies the id.
        fun create(config: GraphConfig, id: GraphId) = Graph(config, id)
    }

    data class Graph(val config: GraphConfig, val id: GraphId)
}

/** Tracks the job of the session that is being set up. */
class SessionTracker {
    var pendingJob: CompletableWork? = null
}

class PendingUpdate
