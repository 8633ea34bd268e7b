/*
 * Holds a group number and an optional data offset as one value.
 */
package app.support

data class ObjectLocation(val group: Int, val dataOffset: Int?)
