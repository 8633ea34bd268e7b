/*
 * Extends CompletableFuture; finish returns true only for the call that completes it.
 */
package app.async

import java.util.concurrent.CompletableFuture

/** Work that finishes once with a value; a later finish changes nothing. */
class CompletableWork : CompletableFuture<Any?>() {
    fun finish(value: Any?): Boolean = complete(value)
}
