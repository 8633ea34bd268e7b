/*
 * Holds a nullable target that checks versions and can be refreshed.
 */
package app.plugin

/** Holds the target that is tracked, if any. */
class TargetHost(var target: Target?) {
    interface Target {
        fun matches(version: Int): Boolean
        fun refresh()
    }
}
