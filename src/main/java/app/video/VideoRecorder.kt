/*
 * Audio source state for a recorder: stop only sets a flag, and nothing here completes
 * releaseFuture. AudioStopTask holds the recorder, its two completers and a stopped flag that
 * starts false.
 */
package app.video

import androidx.concurrent.futures.k_2
import app.concurrent.ObservableFuture
import java.util.concurrent.Executor

/** Records video; its audio source is stopped, then released, apart from the video. */
class VideoRecorder(val executor: Executor) {
    /**
     * Holds any value for the audio state, null until set.
     */
    var audioState: Any? = null
    val audioSource = AudioSource()

    /** The microphone's source: it stops capturing, and [releaseFuture] completes once it is released. */
    class AudioSource {
        val releaseFuture = ObservableFuture()
        var isStopped = false
            private set

        fun stop() {
            // Only records the stop; releaseFuture is left as it is.
            isStopped = true
        }
    }
}

/** Stops a recorder's audio; the completers complete once its audio source is released. */
class AudioStopTask(val recorder: VideoRecorder, val stopCompleter: k_2<Any?>, val closeCompleter: k_2<Any?>) {
    var stopped = false
}
