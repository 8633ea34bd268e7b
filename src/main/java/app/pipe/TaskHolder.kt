/*
 * Wraps any task value, null included, so it can be passed along.
 */
package app.pipe

class TaskHolder(val task: Any?)
