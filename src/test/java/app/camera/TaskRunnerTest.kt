/*
 * Tests a TaskRunner that takes a target object and an integer kind, and on run() performs the one
 * action that kind selects for that target. The actions covered are cancelling tasks, stopping
 * threads and executors, dispatching pending frames, completing futures, tearing down effect
 * nodes, loading emoji metadata, answering method calls, moving the process lifecycle, draining a
 * queue and notifying listeners. Each test builds its targets, calls run through the helper, then
 * checks the target's state or what its callbacks recorded. Robolectric supplies the Android
 * framework, so HandlerThread, ActivityManager and Binder calls run in-process.
 */
package app.camera

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.HandlerThread
import android.os.Parcel
import android.os.RemoteException
import android.provider.FontsContract
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.k_2
import androidx.lifecycle.L_2
import androidx.lifecycle.Lifecycle
import app.activity.ActivityHost
import app.activity.DeferredRunnable
import app.async.Task
import app.channel.PendingCall
import app.core.Frame
import app.core.FrameDispatcher
import app.core.PendingResult
import app.core.ProcessingNode
import app.core.QueuedOperation
import app.effects.EffectNode
import app.effects.EffectOutput
import app.effects.NodeMap
import app.effects.RenderLoop
import app.emoji.FontMetadataLoader
import app.health.ForegroundCallback
import app.interop.PendingUpdate
import app.listeners.ListenerDispatcher
import app.listeners.ListenerEntry
import app.listeners.ListenerKey
import app.listeners.ListenerRegistry
import app.media.OutputRouter
import app.pipe.TaskHolder
import app.processing.ProcessingRequest
import app.processing.ProcessingTask
import app.render.FrameRenderer
import app.tasks.TaskQueue
import app.video.AudioStopTask
import app.video.VideoRecorder
import app.work.QueuedTask
import app.worker.BlockingWorker
import app.worker.WorkerTask
import com.google.firebase.installations.FirebaseInstallations
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A completer and the future that it completes. */
internal fun completer(): Pair<k_2<Any?>, Future<Any?>> {
    // getFuture calls the attach block before it returns, so completer is already assigned when
    // the pair is built; the returned "test" only labels the future.
    lateinit var completer: k_2<Any?>
    val future = CallbackToFutureAdapter.getFuture<Any?> { completer = k_2(it); "test" }
    return completer to future
}

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    /**
     * Builds a fresh TaskRunner on every call, so a second run on the same target sees only what
     * the first run left in that target, as the frame test relies on.
     */
    private fun run(target: Any?, kind: Int) = TaskRunner(target, kind).run()

    @Test
    fun cancelKindsCancelTheirScopeOrTask() {
        val graph = GraphScope(Task())
        val session = SessionScope(Task())
        val task = Task()
        // Kinds 0 and 1 reach the Task held inside GraphScope and SessionScope, while kind 11
        // cancels a bare Task.
        run(graph, 0)
        run(session, 1)
        run(task, 11)
        assertTrue(graph.scope.isCancelled && session.scope.isCancelled && task.isCancelled)
    }

    @Test
    fun threadsAndExecutorsAreStopped() {
        // The thread is started so it is alive before kind 2 runs. isAlive is read right after run
        // returns, so the test expects run to wait for the thread to end, not only to ask it to
        // quit.
        val thread = HandlerThread("test").apply { start() }
        run(thread, 2)
        assertFalse(thread.isAlive)
        val executor = Executors.newSingleThreadExecutor()
        // isTerminated is read with no wait, so kind 3 is expected to finish termination inside
        // run.
        run(executor, 3)
        assertTrue(executor.isTerminated)
        // Kind 4 takes a list; a single-thread executor and a cached pool together check that
        // every element is stopped, not just the first.
        val executors = arrayListOf(Executors.newSingleThreadExecutor(), Executors.newCachedThreadPool())
        run(executors, 4)
        assertTrue(executors.all { it.isTerminated })
    }

    @Test
    fun blockingWorkRunsOnTheCallingThread() {
        var worker: Thread? = null
        // Kind 5 is expected to call the worker on the test thread itself, so the recorded thread
        // equals the current one.
        run(BlockingWorker { worker = Thread.currentThread() }, 5)
        assertEquals(Thread.currentThread(), worker)
    }

    @Test
    fun pendingFrameIsDispatchedOnce() {
        val dispatched = ArrayList<Frame>()
        val dispatcher = FrameDispatcher { dispatched.add(it) }
        val frame = Frame()
        // Both a frame and a task are pending. Running kind 6 twice must dispatch the frame only
        // once and leave pendingTask null.
        dispatcher.pendingFrame = frame
        dispatcher.pendingTask = Runnable {}
        run(dispatcher, 6)
        run(dispatcher, 6)
        assertEquals(listOf(frame), dispatched)
        assertNull(dispatcher.pendingTask)
    }

    @Test
    fun queuedOperationsAndRequestsAreCarriedOut() {
        var executed = false
        run(QueuedOperation { executed = true }, 7)
        assertTrue(executed)
        // Kind 8 casts its target without checking its type, so a Frame raises ClassCastException
        // instead of being ignored.
        run(PendingUpdate(), 8)
        assertThrows(ClassCastException::class.java) { run(Frame(), 8) }
        val node = ProcessingNode()
        val request = ProcessingRequest()
        // After kind 9 the request's completer has already been completed, so a second complete()
        // returns false.
        node.holder.update(request)
        run(node, 9)
        assertFalse(request.completer.complete())
        assertThrows(NullPointerException::class.java) { TaskRunner(ProcessingTask(), Frame()).run() }
    }

    @Test
    fun foregroundStateIsSentOneWayAndRemoteErrorsAreLogged() {
        val sent = ArrayList<Int>()
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // enforceInterface throws unless the parcel starts with this descriptor. Code 1
                // with flags 1 (IBinder.FLAG_ONEWAY) checks that the call is one-way.
                data.enforceInterface("androidx.health.platform.client.impl.sdkservice.IGetIsInForegroundCallback")
                assertEquals(1 to 1, code to flags)
                sent.add(data.readInt())
                return true
            }
        }
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The pid is set to this process's own pid with importance 125, then 300. The test expects
        // 1 to be sent for the first and 0 for the second, in that order.
        for (importance in listOf(125, 300)) {
            val process = ActivityManager.RunningAppProcessInfo().apply { pid = android.os.Process.myPid(); this.importance = importance }
            shadowOf(activityManager).setProcesses(listOf(process))
            run(ForegroundCallback(binder), 12)
        }
        assertEquals(listOf(1, 0), sent)
        // This binder throws RemoteException, so the test only passes if kind 12 catches it rather
        // than letting it escape.
        run(ForegroundCallback(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw RemoteException("gone")
        }), 12)
    }

    @Test
    fun snapshotCompleterFails() {
        val (completer, future) = completer()
        run(completer, 13)
        // Kind 13 fails the completer. Future.get wraps that failure in ExecutionException, so the
        // message is read from the cause.
        val failure = assertThrows(ExecutionException::class.java) { future.get() }
        assertEquals("Failed to snapshot: OpenGLRenderer not ready.", failure.cause!!.message)
    }

    @Test
    fun effectsCloseTearDownAndReleaseTheirNodes() {
        val output = EffectOutput()
        // Kind 14 closes an EffectOutput, and kinds 15 and 17 tear down a RenderLoop and a
        // FrameRenderer.
        run(output, 14)
        assertTrue(output.isClosed)
        val loop = RenderLoop()
        run(loop, 15)
        val renderer = FrameRenderer()
        run(renderer, 17)
        assertTrue(loop.isTornDown && renderer.isTornDown)
        val router = OutputRouter().apply { nodes = NodeMap().apply { put(1, EffectNode()); put(2, EffectNode()) } }
        // Kinds 16 and 18 release every EffectNode in the NodeMap held by an OutputRouter or a
        // RequestBuffer; using two nodes checks that none is skipped.
        run(router, 16)
        assertTrue(router.nodes!!.values.all { it.isReleased })
        val buffer = RequestBuffer().apply { nodes = NodeMap().apply { put(1, EffectNode()) } }
        run(buffer, 18)
        assertTrue(buffer.nodes!!.values.all { it.isReleased })
    }

    /**
     * Builds a loader whose fetch always returns one FontInfo for the file with the given result
     * code. It records either the loaded metadata or the failure message, and checks that kind 19
     * clears loadCallback on both paths.
     */
    private fun loadEmoji(resultCode: Int, file: File): Any? {
        val context = RuntimeEnvironment.getApplication()
        val loader = FontMetadataLoader(context) { FontsContract.FontInfo(Uri.fromFile(file), 0, null, 400, false, resultCode) }
        var outcome: Any? = null
        loader.loadCallback = object : FontMetadataLoader.LoadCallback {
            override fun onLoaded(metadata: EmojiMetadata) { outcome = metadata }
            override fun onFailed(throwable: Throwable) { outcome = throwable.message }
        }
        run(loader, 19)
        assertNull(loader.loadCallback)
        return outcome
    }

    @Test
    fun emojiMetadataLoadsFromTheFetchedFont() {
        // An OpenType offset table with one "meta" table whose "Emji" data is the bytes 7, 8, 9.
        val font = ByteBuffer.allocate(59)
            .putInt(0x00010000).putShort(1).putShort(0).putInt(0)
            .put("meta".toByteArray()).putInt(0).putInt(28).putInt(31)
            .putInt(1).putInt(0).putInt(0).putInt(1)
            .put("Emji".toByteArray()).putInt(28).putInt(3)
            .put(byteArrayOf(7, 8, 9))
        // The bytes go to a real temporary file because the loader reaches the font through a file
        // URI.
        val file = File.createTempFile("emoji", ".ttf").apply { writeBytes(font.array()) }

        val loaded = loadEmoji(0, file) as EmojiMetadata
        assertEquals(ByteBuffer.wrap(byteArrayOf(7, 8, 9)), loaded.metadata)
        // A non-zero result code fails with that code in the message even for a valid file, and a
        // path that does not exist fails when it is opened.
        assertEquals("fetchFonts result is not OK. (1)", loadEmoji(1, file))
        assertEquals("Unable to open file.", loadEmoji(0, File(file.parentFile, "missing.ttf")))
    }

    @Test
    fun cancelledEmojiLoadDoesNothing() {
        var fetched = false
        // No loadCallback is set here, and the test expects kind 19 to skip the fetch, so the
        // throwing lambda must never be called.
        run(FontMetadataLoader(RuntimeEnvironment.getApplication()) { fetched = true; throw IllegalStateException() }, 19)
        assertFalse(fetched)
    }

    @Test
    fun callsAreAnsweredNotImplemented() {
        var answers = 0
        val result = object : MethodChannel.Result {
            override fun notImplemented() { answers++ }
        }
        // Kind 20 answers through a PendingCall's Result and kind 24 through a Result given
        // directly, each with exactly one notImplemented, giving two in total.
        run(PendingCall(result), 20)
        run(result, 24)
        assertEquals(2, answers)
    }

    @Test
    fun processLifecyclePausesAndStopsWhenNothingIsResumedOrStarted() {
        // With g 1, h 0 and both flags false, kind 21 moves l to STARTED and sets i but not j.
        // After g drops to 0 it moves on to CREATED and sets j. With h 1, l stays INITIALIZED.
        val owner = L_2().apply { g = 1; h = 0; i = false; j = false }
        run(owner, 21)
        assertEquals(Lifecycle.State.STARTED, owner.l.state)
        assertTrue(owner.i)
        assertFalse(owner.j)
        owner.g = 0
        run(owner, 21)
        assertEquals(Lifecycle.State.CREATED, owner.l.state)
        assertTrue(owner.j)
        val resumed = L_2().apply { g = 1; h = 1; i = false }
        run(resumed, 21)
        assertEquals(Lifecycle.State.INITIALIZED, resumed.l.state)
    }

    @Test
    fun queuedTasksRunInOrderUntilBlocked() {
        val queue = TaskQueue()
        val ran = ArrayList<Int>()
        queue.pending.add(QueuedTask { ran.add(1) })
        queue.pending.add(QueuedTask { ran.add(2); queue.blocker = "blocked" })
        queue.pending.add(QueuedTask { ran.add(3) })
        // The second task sets blocker, so kind 22 stops before the third task, which stays in
        // pending.
        run(queue, 22)
        assertEquals(listOf(1, 2), ran)
        assertEquals(1, queue.pending.size)
    }

    @Test
    fun pendingWorkIsDone() {
        val done = ArrayList<String>()
        // Kinds 23, 26 and 28 each run their target's pending work once.
        run(FirebaseInstallations { done.add("installations") }, 23)
        run(ActivityHost { done.add("host") }, 26)
        run(ConnectivityBroadcastReceiver { done.add("connectivity") }, 28)
        val deferred = DeferredRunnable { done.add("deferred") }
        // Kind 25 runs twice on the same DeferredRunnable, but its work is expected to run only
        // once.
        run(deferred, 25)
        run(deferred, 25)
        assertEquals(listOf("installations", "host", "connectivity", "deferred"), done)
    }

    @Test
    fun activeResultReachesTheSelectedListenersOrAll() {
        val heard = ArrayList<Any?>()
        val registry = ListenerRegistry()
        for (id in 1..3) registry.listeners[ListenerKey(id)] = ListenerEntry { heard.add("$id:$it") }
        val dispatcher = ListenerDispatcher(registry)
        // With no activeResult set, no listener is told anything.
        run(dispatcher, 27)
        assertEquals(emptyList<Any?>(), heard)
        dispatcher.activeResult = PendingResult("on")
        // Key 9 has no listener and is skipped, so only listener 2 hears the result.
        dispatcher.selectedKeys = hashSetOf(ListenerKey(2), ListenerKey(9))
        run(dispatcher, 27)
        assertEquals(listOf("2:on"), heard)
        // A null selection means every listener hears the result, in the order 1, 2, 3 that the
        // test expects from the registry.
        dispatcher.selectedKeys = null
        run(dispatcher, 27)
        assertEquals(listOf("2:on", "1:on", "2:on", "3:on"), heard)
    }

    @Test
    fun audioStopCompletesOnTheRecorderExecutorOnceTheSourceIsReleased() {
        val executor = Executors.newSingleThreadExecutor()
        val recorder = VideoRecorder(executor)
        val (stop, stopped) = completer()
        val (close, closed) = completer()
        val task = AudioStopTask(recorder, stop, close)
        // Kind 99 on a TaskHolder stops the recorder's audio source at once. It leaves the stop
        // future pending until the source's release future completes; after that, both futures
        // finish with null on the recorder's executor, which the five-second gets wait for.
        run(TaskHolder(task), 99)
        assertTrue(recorder.audioSource.isStopped)
        assertFalse(stopped.isDone)
        recorder.audioSource.releaseFuture.complete(null)
        assertNull(stopped.get(5, TimeUnit.SECONDS))
        assertNull(closed.get(5, TimeUnit.SECONDS))
        executor.shutdown()

        val done = VideoRecorder(executor)
        // When the task is already marked stopped, kind 99 leaves the audio source untouched.
        run(TaskHolder(AudioStopTask(done, stop, close).apply { this.stopped = true }), 99)
        assertFalse(done.audioSource.isStopped)
    }
}
