package app.core

/** A result that is set once it is known. */
class PendingResult(var result: Any? = null)
