/*
 * Holds what an emoji metadata load needs: the context, a font fetcher and a callback kept under
 * lock. cleanUp clears the callback under that lock, so code that reads it under the same lock
 * afterwards finds null.
 */
package app.emoji

import android.content.Context
import android.provider.FontsContract
import app.camera.EmojiMetadata

/**
 * Loads emoji metadata from a font that [fetchFont] fetches from a font provider, another app
 * that the caller reaches. The callback gets the outcome unless loading was cancelled first.
 */
class FontMetadataLoader(val context: Context, private val fetchFont: () -> FontsContract.FontInfo) {
    val lock = Any()
    var loadCallback: LoadCallback? = null

    interface LoadCallback {
        fun onLoaded(metadata: EmojiMetadata)
        fun onFailed(throwable: Throwable)
    }

    /**
     * Calls fetchFont on the calling thread on every call; nothing is cached.
     */
    fun retrieveFontInfo() = fetchFont()

    /** Ends the load: later outcomes reach no callback. */
    fun cleanUp() {
        synchronized(lock) { loadCallback = null }
    }
}
