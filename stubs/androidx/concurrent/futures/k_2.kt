// Stand-in for concurrent-futures' completer as an app build names it (obfuscated): it hands each
// call on to the real CallbackToFutureAdapter.Completer.
package androidx.concurrent.futures

class k_2<T>(private val completer: CallbackToFutureAdapter.Completer<T>) {
    fun b(value: T) = completer.set(value)

    fun c() = completer.setCancelled()

    fun d(throwable: Throwable) = completer.setException(throwable)
}
