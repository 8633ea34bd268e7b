/*
 * Each request gets its own Task unless a completer is passed in.
 */
package app.processing

import app.async.Task

/** A request being processed; its completer completes when processing ends. */
class ProcessingRequest(val completer: Task = Task())

class ProcessingTask
