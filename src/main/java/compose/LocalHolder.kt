/*
 * One shared marker instance, created when the object first loads.
 */
package compose

object LocalHolder {
    val local = Any()
}
