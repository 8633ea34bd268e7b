/*
 * Pins down, kind by kind, what DispatchingFunction does when invoked: the change to the target it
 * was built with, or the value it returns. Each test builds the target a kind expects and goes
 * through run; Robolectric lets Android classes such as SQLiteDatabase work on the JVM.
 */
package app.camera

import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CaptureResult
import app.async.CompletableWork
import app.async.Task
import app.channels.EventChannel
import app.compose.LoopState
import app.compose.ReadTracker
import app.compose.RecomposeLoop
import app.core.PendingResult
import app.db.DatabaseHolder
import app.interop.GraphProvider
import app.interop.SessionTracker
import app.pipe.GraphConfig
import app.plugin.TargetHost
import app.snapshot.SnapshotRegistry
import app.snapshot.SnapshotSource
import app.snapshot.StateSnapshot
import app.state.StateHolder
import app.support.ValueProvider
import app.surface.SurfaceHandle
import app.sync.LockOwner
import app.sync.SyncLock
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchingFunctionTest {
    /**
     * Builds a fresh function for one target and kind and invokes it once.
     */
    private fun run(target: Any?, kind: Int, p1: Any? = null) = DispatchingFunction(target, kind).invoke(p1)

    @Test
    fun completionHandlersFinishTheirWork() {
        val work = CompletableWork()
        // Kind 0 completes the work; kind 1 completes the session's job with Unit.
        run(work, 0)
        assertTrue(work.isDone)
        val session = SessionHandleImpl()
        run(session, 1)
        assertEquals(Unit, session.job.get())
        val lock = SyncLock().apply { lock(LockOwner()) }
        // This owner is not the one that took the lock, and release accepts only the holder or
        // null, yet the lock must end up free.
        DispatchingFunction(lock, LockOwner()).invoke(null)
        assertFalse(lock.isLocked)
        val tracker = SessionTracker().apply { pendingJob = CompletableWork() }
        // Kind 16 clears the pending job; kind 18 releases every surface in the list.
        run(tracker, 16)
        assertEquals(null, tracker.pendingJob)
        val surfaces = listOf(SurfaceHandle(), SurfaceHandle())
        run(surfaces, 18)
        assertTrue(surfaces.all { it.isReleased })
    }

    @Test
    fun forwardingKindsHandTheValueOn() {
        val channel = EventChannel()
        val camera = ActiveCamera()
        // Kind 2 sends the camera, wrapped in ActiveCameraChanged, to the channel.
        run(ActiveCameraTracker(ActiveCameraTracker.Holder(channel)), 2, camera)
        assertEquals(ActiveCameraChanged(camera), channel.poll())
        val buffer = RequestBuffer()
        // Kinds 3, 4 and 13 add the argument to the buffer, the state queue and the read set,
        // keeping call order.
        run(buffer, 3, "first")
        run(buffer, 3, "second")
        assertEquals(listOf("first", "second"), buffer.pending.toList())
        val holder = StateHolder()
        run(holder, 4, "state")
        assertEquals(listOf("state"), holder.queue.toList())
        val reads = ReadTracker()
        run(reads, 13, "read")
        assertEquals(setOf("read"), reads.values)
    }

    @Test
    fun frameMatchesWhenEachValueIsAllowed() {
        val frame = FrameMetadata(mapOf(CaptureResult.CONTROL_AE_MODE to 1, CaptureResult.CONTROL_AF_MODE to 4))
        // Kind 5 checks each key's frame value against its allowed list: AE 1 is in [1, 2], so
        // true; AF 4 is not in [3], so false; an empty map matches.
        assertEquals(true, run(mapOf(CaptureResult.CONTROL_AE_MODE to listOf(1, 2)), 5, frame))
        assertEquals(false, run(mapOf(CaptureResult.CONTROL_AE_MODE to listOf(1), CaptureResult.CONTROL_AF_MODE to listOf(3)), 5, frame))
        assertEquals(true, run(emptyMap<Any, Any>(), 5, frame))
    }

    @Test
    fun valueKindsReturnTheirValue() {
        // Kind 6 returns the provider's value; kind 8 returns the stored result.
        assertEquals(true, run(ValueProvider(15), 6))
        assertEquals("done", run(PendingResult("done"), 8))
        // create(null) opens an in-memory database, closed at the end.
        val database = SQLiteDatabase.create(null)
        val holder = DatabaseHolder()
        run(holder, 10, database)
        assertSame(database, holder.database)
        database.close()
    }

    @Test
    fun targetRefreshesOnlyWhenItMatchesTheVersion() {
        var refreshes = 0
        val host = TargetHost(object : TargetHost.Target {
            override fun matches(version: Int) = version == 3
            override fun refresh() { refreshes++ }
        })
        // Kind 9 refreshes only when the argument matches: version 2 leaves refreshes at 0, and
        // version 3 raises it to 1.
        run(host, 9, 2)
        assertEquals(0, refreshes)
        run(host, 9, 3)
        assertEquals(1, refreshes)
    }

    @Test
    fun selfReferencesPrintAMarker() {
        val list = object : AbstractList<Any?>() {
            override val size = 0
            override fun get(index: Int) = null
        }
        // Kinds 11 and 12 print the collection or map itself as a marker, as the standard
        // collections' toString does, and print other values as themselves.
        assertEquals("(this Collection)", run(list, 11, list))
        assertEquals("x", run(list, 11, "x"))
        val map = object : AbstractMap<Any?, Any?>() {
            override val entries = emptySet<Map.Entry<Any?, Any?>>()
        }
        assertEquals("key=(this Map)", run(map, 12, java.util.AbstractMap.SimpleEntry<Any?, Any?>("key", map)))
    }

    @Test
    fun closedLoopResumesItsContinuationOutsideTheLockAndShutsDownWithTheJob() {
        val loop = RecomposeLoop().apply { runnerJob = Task(); closed = true }
        var resumedWithLock: Boolean? = null
        loop.pendingContinuation = Continuation(EmptyCoroutineContext) { resumedWithLock = Thread.holdsLock(loop.stateLock) }
        val cause = IllegalStateException("effect failed")
        // Closed loop: the continuation is resumed outside stateLock and cleared. The state stays
        // ShuttingDown until the runner job completes, which then sets ShutDown with the original
        // cause.
        run(loop, 14, cause)

        assertEquals(false, resumedWithLock)
        assertEquals(null, loop.pendingContinuation)
        assertEquals(LoopState.ShuttingDown, loop.state.current)
        loop.runnerJob!!.complete()
        assertEquals(LoopState.ShutDown, loop.state.current)
        assertSame(cause, loop.closeCause)
    }

    @Test
    fun openLoopCancelsItsRunnerJobWithTheCompletionCause() {
        val job = Task()
        var cancellation: Throwable? = null
        job.onCompletion { cancellation = it }
        val loop = RecomposeLoop().apply { runnerJob = job }
        val cause = IllegalStateException("effect failed")
        // Open loop: the runner job is cancelled with a CancellationException wrapping the cause.
        // Task.complete runs handlers on this thread, so ShutDown is set before run returns.
        run(loop, 14, cause)

        assertTrue(job.isCancelled)
        assertTrue(cancellation is CancellationException)
        assertSame(cause, cancellation!!.cause)
        assertEquals(LoopState.ShutDown, loop.state.current)
        assertSame(cause, loop.closeCause)
    }

    @Test
    fun loopWithoutRunnerJobShutsDownAtOnce() {
        val loop = RecomposeLoop()
        val cause = IllegalStateException("effect failed")
        // Without a runner job, shutdown is immediate, and closeCause wraps the cause in a
        // CancellationException rather than being the cause itself.
        run(loop, 14, cause)
        assertEquals(LoopState.ShutDown, loop.state.current)
        assertTrue(loop.closeCause is CancellationException)
        assertSame(cause, loop.closeCause!!.cause)
    }

    @Test
    fun completerIsSetCancelledOrFailed() {
        fun outcome(error: Throwable?): Throwable? {
            val (completer, future) = completer()
            run(completer, 15, error)
            // get throws a cancelled future's CancellationException directly and wraps a failure
            // in ExecutionException; null means the completer was set normally.
            return try { future.get(); null } catch (e: ExecutionException) { e.cause } catch (e: CancellationException) { e }
        }
        assertEquals(null, outcome(null))
        assertTrue(outcome(CancellationException()) is CancellationException)
        val failure = IllegalStateException()
        assertSame(failure, outcome(failure))
    }

    @Test
    fun graphFactoryNamesEachGraphAnewUntilClosed() {
        val provider = GraphProvider()
        val first = run(provider, 17, GraphConfig()) as GraphProvider.Graph
        val second = run(provider, 17, GraphConfig()) as GraphProvider.Graph
        // The counter is shared by the whole process, so the test reads the first number: if the
        // first graph is CameraGraph-7, the second is CameraGraph-8.
        val number = first.id.name.removePrefix("CameraGraph-").toInt()
        assertEquals("CameraGraph-${number + 1}", second.id.name)
        provider.factory.closed = true
        // Once the factory is closed, kind 17 throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(provider, 17, GraphConfig()) }
    }

    @Test
    fun newSnapshotJoinsTheOpenIds() {
        val snapshot = StateSnapshot(41)
        val factory: (SnapshotSource) -> Any? = { snapshot }
        // Kind 99 returns the factory's snapshot and adds its id, 41, to the open ids. That id
        // stays for later tests, since the registry is an object.
        assertSame(snapshot, run(factory, 99, SnapshotSource()))
        assertTrue(41 in SnapshotRegistry.openIds.ids)
    }
}
