/*
 * Packs many small cleanup and callback tasks into one Runnable. The kind chosen at construction
 * picks a branch in run, which casts the stored target to the type that branch expects. Branches
 * cancel scopes, stop threads and executors, hand over pending frames, report foreground state
 * over a binder, close renderers and nodes, drain task queues, notify listeners, stop audio
 * recording and load emoji font metadata in the background.
 */
package app.camera

import android.app.ActivityManager
import android.graphics.Typeface
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.Trace
import android.provider.FontsContract
import android.util.Log

import com.google.firebase.installations.FirebaseInstallations

import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver

import io.flutter.plugin.common.MethodChannel

import androidx.concurrent.futures.k_2
import androidx.lifecycle.L_2
import androidx.lifecycle.o_2

import app.activity.ActivityHost
import app.activity.DeferredRunnable
import app.async.Scopes
import app.async.Task
import app.channel.PendingCall
import app.core.Frame
import app.core.FrameDispatcher
import app.core.MetadataParser
import app.core.ProcessingNode
import app.core.QueuedOperation
import app.effects.EffectOutput
import app.effects.RenderLoop
import app.emoji.FontMetadataLoader
import app.files.FileMapper
import app.futures.FutureAdapters
import app.health.ForegroundCallback
import app.interop.PendingUpdate
import app.listeners.ListenerDispatcher
import app.log.Logger
import app.media.OutputRouter
import app.pipe.TaskHolder
import app.processing.ProcessingRequest
import app.processing.ProcessingTask
import app.render.FrameRenderer
import app.surface.CompositeRunnable
import app.tasks.TaskQueue
import app.typeface.TypefaceFactory
import app.util.Tracing
import app.video.AudioStopTask
import app.work.QueuedTask
import app.worker.BlockingWorker
import app.worker.WorkerTask

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class TaskRunner(val target: Any?, val kind: Int) : Runnable {

    /**
     * Builds the kind 10 runner for this processing task.
     */
    constructor(task: ProcessingTask, frame: Frame) : this(task, 10)

    override fun run() {
        when (kind) {
            0 -> Scopes.cancel((target as GraphScope).scope)
            1 -> Scopes.cancel((target as SessionScope).scope)
            2 -> {
                val handlerThread = target as HandlerThread
                // quit ends the looper, then join waits at most 1000 ms, so run never blocks on
                // the thread for longer than that.
                handlerThread.quit()
                handlerThread.join(1000)
            }

            3 -> {
                val executorService = target as ExecutorService
                // shutdownNow interrupts running tasks and drops queued ones, then the wait is
                // bounded at one second; whether termination finished is not checked.
                executorService.shutdownNow()
                executorService.awaitTermination(1, TimeUnit.SECONDS)
            }

            4 -> {
                val executors = target as ArrayList<*>
                // Every executor is told to stop before any wait begins, so all of them wind down
                // together. With three executors, the waits total at most about three seconds.
                for (executor in executors) {
                    (executor as ExecutorService).shutdownNow()
                }
                for (executor in executors) {
                    (executor as ExecutorService).awaitTermination(1, TimeUnit.SECONDS)
                }
            }

            5 -> Scopes.block(WorkerTask(target as BlockingWorker, null))
            6 -> {
                val dispatcher = target as FrameDispatcher
                // The pending frame is taken and cleared under the lock before it is dispatched,
                // so each queued frame is dispatched only once.
                synchronized(dispatcher.lock) {
                    dispatcher.pendingTask = null
                    val frame = dispatcher.pendingFrame
                    if (frame != null) {
                        dispatcher.pendingFrame = null
                        dispatcher.dispatch(frame)
                    }
                }
            }

            7 -> (target as QueuedOperation).execute()
            8 -> {
                // Only verifies the target's type.
                target as PendingUpdate
            }

            // Completes the current processing request's completer only if the node holds one.
            9 -> ((target as ProcessingNode).holder.current as ProcessingRequest?)?.let { processingRequest ->
                Logger.isLoggable(Log.DEBUG, "ProcessingRequest")
                processingRequest.completer.complete()
            }

            10 -> {
                target as ProcessingTask
                throw NullPointerException()
            }

            // A null target is skipped.
            11 -> (target as Task?)?.cancel(null)
            12 -> {
                val callback = target as ForegroundCallback
                try {
                    // Foreground, foreground-service and visible importance map to 1, and anything
                    // else maps to 0; for example, a cached process reports 0.
                    val info = ActivityManager.RunningAppProcessInfo()
                    ActivityManager.getMyMemoryState(info)
                    val importance = info.importance
                    val inForeground = if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    ) 1 else 0
                    // The parcel carries the interface token followed by the flag. It is recycled
                    // in finally even if transact throws.
                    val parcel = Parcel.obtain()
                    try {
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetIsInForegroundCallback")
                        parcel.writeInt(inForeground)
                        // A one-way call needs no reply parcel.
                        callback.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
                    } finally {
                        parcel.recycle()
                    }
                } catch (e: RemoteException) {
                    // A failed remote call is logged and not rethrown.
                    Log.e("b", "HealthDataSdkService#getIsInForeground failed: " + e.message)
                }
            }

            13 -> (target as k_2<Any?>).d(
                Exception(
                    "Failed to snapshot: OpenGLRenderer not ready."
                )
            )

            14 -> (target as EffectOutput).close()
            15 -> {
                // The close flag is set first so that checkState sees the request.
                val loop = target as RenderLoop
                loop.closeRequested = true
                loop.checkState()
            }

            // Releases every node when the router has a node map; a null map means there is
            // nothing to release.
            16 -> (target as OutputRouter).nodes?.let { nodes ->
                for (node in nodes.values) node.release()
            }

            17 -> {
                val renderer = target as FrameRenderer
                renderer.closeRequested = true
                renderer.checkState()
            }

            18 -> (target as RequestBuffer).nodes?.let { nodes ->
                for (node in nodes.values) node.release()
            }

            19 -> loadEmojiMetadata()
            20 -> (target as PendingCall).result?.notImplemented()
            21 -> {
                val owner = target as L_2
                val dispatcher = owner.l
                // If h is 0, i is set and ON_PAUSE is passed to e. The second check then reads the
                // updated i, so when h and g are both 0 a single run passes ON_PAUSE and then
                // ON_STOP and sets j.
                if (owner.h == 0) {
                    owner.i = true
                    dispatcher.e(o_2.ON_PAUSE)
                }
                if (owner.g == 0 && owner.i) {
                    dispatcher.e(o_2.ON_STOP)
                    owner.j = true
                }
            }

            22 -> {
                val queue = target as TaskQueue

                val pending = queue.pending
                // Runs queued tasks from the head in order until the queue is empty or a blocker
                // is set. A task is removed only after it has run, so one that throws stays at the
                // head, and one that sets the blocker is still removed.
                while (pending.isNotEmpty() && queue.blocker == null) {
                    (pending[0] as QueuedTask).runnable.run()
                    pending.removeAt(0)
                }
            }

            23 -> FirebaseInstallations.d(target as FirebaseInstallations)

            24 -> (target as MethodChannel.Result).notImplemented()
            25 -> {
                val wrapper = target as DeferredRunnable
                // The deferred runnable runs at most once; it is cleared only after it returns
                // normally.
                wrapper.pending?.let {
                    it.run()
                    wrapper.pending = null
                }
            }

            26 -> ActivityHost.refresh(target as ActivityHost)
            27 -> {
                val dispatcher = target as ListenerDispatcher
                // Does nothing unless a result is active. prepare runs first, and registry must be
                // non-null here.
                if (dispatcher.activeResult != null) {
                    dispatcher.prepare()

                    val registry = dispatcher.registry!!
                    val selectedKeys = dispatcher.selectedKeys
                    synchronized(registry.lock) {
                        // With no selected keys, every registered listener is notified. Selected
                        // keys with no listener are skipped. The whole pass runs under the
                        // registry lock.
                        val keys = selectedKeys ?: registry.listeners.keys
                        for (key in keys) {
                            if (registry.listeners.containsKey(key)) {
                                registry.notifyEntry(registry.listeners[key])
                            }
                        }
                    }
                }
            }

            28 -> ConnectivityBroadcastReceiver.a(target as ConnectivityBroadcastReceiver)
            else -> {
                // Audio stop task: returns at once if already stopped. Otherwise it stops the
                // audio source and, once the source's release future completes, runs a kind 15
                // CompositeRunnable with the task and its stop and close completers on the
                // recorder's executor.
                val task = (target as TaskHolder).task as AudioStopTask

                if (task.stopped) return
                Logger.isLoggable(Log.DEBUG, "Recorder")

                val recorder = task.recorder

                recorder.audioState?.toString()
                Logger.isLoggable(Log.DEBUG, "Recorder")
                val audioSource = recorder.audioSource
                audioSource.stop()

                FutureAdapters.wrap(audioSource.releaseFuture)
                    .addListener(
                        CompositeRunnable(
                            15,
                            task,
                            task.stopCompleter,
                            task.closeCompleter
                        ), recorder.executor
                    )
            }
        }
    }

    /**
     * Tries to load the typeface and data in background.
     */
    private fun loadEmojiMetadata() {
        // The callback is checked under the lock, but the slow font work below runs outside it.
        val loader = target as FontMetadataLoader
        // Nothing to do once loading has been cancelled.
        synchronized(loader.lock) {
            if (loader.loadCallback == null) return
        }

        try {
            // This can be heavy task so try it in background.
            val fontInfo = loader.retrieveFontInfo()
            if (fontInfo.resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.lock) {

                }
            }
            // Any result code other than OK throws, and the outer catch turns this into onFailed.
            if (fontInfo.resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. (${fontInfo.resultCode})")
            }

            val metadata: EmojiMetadata = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                Tracing.begin("TypefaceCompat.createFromFontInfo")
                val typeface: Typeface? = try {
                    TypefaceFactory.instance.create(loader.context, arrayOf(fontInfo), Typeface.NORMAL)
                } finally {
                    Trace.endSection()
                }

                val buffer = FileMapper.map(loader.context, fontInfo.uri)
                // Both the mapped font file and the typeface are required; either being null fails
                // the load.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }

                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    EmojiMetadata(
                        typeface,
                        MetadataParser.parse(buffer),
                    )
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }

            // The callback is read again under the lock, so a callback cleared during loading
            // receives nothing. cleanUp runs after both success and failure.
            synchronized(loader.lock) {
                loader.loadCallback?.onLoaded(metadata)
            }
            loader.cleanUp()
        } catch (e: Throwable) {
            synchronized(loader.lock) {
                loader.loadCallback?.onFailed(e)
            }
            loader.cleanUp()
        }
    }
}
