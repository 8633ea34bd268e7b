/*
 * Two objects, each holding its own distinct marker instance.
 */
package app.support

/** Holds a composition local; reading [local] initialises it. */
object LocalValueHolder {
    val local = Any()
}

object LocalStateHolder {
    val local = Any()
}
