// Stand-in for androidx's process lifecycle owner as an app build names it (obfuscated); its
// lifecycle-runtime is an AAR that Maven can't put on a class path.
package androidx.lifecycle

/** Lifecycle events, from lifecycle-common. */
typealias o_2 = Lifecycle.Event

/** The process lifecycle owner: g started count, h resumed count, i pause sent, j stop sent. */
class L_2 {
    var g = 0
    var h = 0
    var i = true
    var j = true
    val l = Dispatcher()

    /** Moves the process lifecycle to the state each event leads to. */
    class Dispatcher {
        var state = Lifecycle.State.INITIALIZED
            private set

        fun e(event: o_2) {
            state = event.targetState
        }
    }
}
