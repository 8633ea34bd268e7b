/*
 * Holds an optional map of effect nodes, null until set.
 */
package app.media

import app.effects.NodeMap

class OutputRouter {
    var nodes: NodeMap? = null
}
