/*
 * A CompletableFuture of any value, given a type of its own.
 */
package app.concurrent

import java.util.concurrent.CompletableFuture

class ObservableFuture : CompletableFuture<Any?>()
