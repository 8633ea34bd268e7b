/*
 * Bridges a CompletableFuture to a ListenableFuture through CallbackToFutureAdapter: whenComplete
 * passes the value or the error on to the completer.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture

/**
 * The string returned from the block labels the adapter's future in its toString.
 */
object FutureAdapters {
    /** The future as a ListenableFuture, whose listeners run on their executor once it completes. */
    fun wrap(future: CompletableFuture<*>): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture { completer ->
        future.whenComplete { value, error ->
            if (error != null) completer.setException(error) else completer.set(value)
        }
        "FutureAdapters.wrap"
    }
}
