/*
 * Packs many small one-argument callbacks into one function type. The kind chosen at construction
 * picks a branch in invoke, and that branch casts the stored target and the argument to the types
 * it expects. The branches finish work, release a lock or surfaces, queue values, filter frame
 * metadata, format collection entries, shut down a recompose loop, create camera graphs and
 * register snapshots. A target or argument of the wrong type for its kind throws
 * ClassCastException.
 */
package app.camera

import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CaptureResult
import androidx.concurrent.futures.k_2
import app.actions.CompletionAction
import app.async.CompletableWork
import app.atomic.AtomicCounter
import app.compose.LoopState
import app.compose.ReadTracker
import app.compose.RecomposeLoop
import app.core.PendingResult
import app.db.DatabaseHolder
import app.interop.GraphProvider
import app.interop.SessionTracker
import app.pipe.GraphConfig
import app.pipe.GraphId
import app.plugin.TargetHost
import app.snapshot.SnapshotRegistry
import app.snapshot.SnapshotSource
import app.snapshot.StateSnapshot
import app.state.StateHolder
import app.support.ValueProvider
import app.surface.SurfaceHandle
import app.sync.LockOwner
import app.sync.SyncLock
import app.util.SnapshotFactory
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

class DispatchingFunction(val target: Any?, val kind: Int) : (Any?) -> Any? {

    /**
     * Builds the kind 7 callback, whose branch releases this lock.
     */
    constructor(lock: SyncLock, owner: LockOwner) : this(lock, 7)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // Completion handler: the work is finished with Unit whether p1 carries a failure
                // or is null.
                val work = target as CompletableWork
                p1 as Throwable?
                work.finish(Unit)
                return Unit
            }

            1 -> {
                val handle = target as SessionHandle
                p1 as Throwable?
                (handle as SessionHandleImpl).job.finish(Unit)
                return Unit
            }

            2 -> {
                val tracker = target as ActiveCameraTracker
                val activeCamera = p1 as ActiveCamera
                // Wraps the new active camera in an event and offers it to the holder's channel.
                tracker.holder.channel.offer(ActiveCameraChanged(activeCamera))
                return Unit
            }

            3 -> {
                (target as RequestBuffer).pending.addLast(p1)
                return Unit
            }

            4 -> {
                (target as StateHolder).queue.addLast(p1)
                return Unit
            }

            5 -> {
                val allowedValues = target as Map<*, *>
                // Passes only if, for every key, the frame's value for that key is in the allowed
                // list. For example, allowed {AF_STATE: [2, 4]} with AF_STATE 3 in the frame
                // returns false, and an empty map always returns true.
                val metadata = p1 as FrameMetadata
                for ((key, value) in allowedValues) {
                    if (!(value as List<*>).contains(metadata.get(key as CaptureResult.Key<*>))) {
                        return false
                    }
                }
                return true
            }

            6 -> {
                return (target as ValueProvider).invoke()
            }

            7 -> {
                // Releases the lock however the awaited job ended, with or without a throwable.
                val lock = target as SyncLock
                p1 as Throwable?
                lock.release(null)
                return Unit
            }

            8 -> {
                val pending = target as PendingResult
                p1 as Void?
                return pending.result
            }

            9 -> {
                val host = target as TargetHost
                val version = p1 as Int
                val tracked = host.target
                // Refreshes the tracked target only when it exists and matches the given version.
                if (tracked != null && tracked.matches(version)) tracked.refresh()
                return Unit
            }

            10 -> {
                val holder = target as DatabaseHolder

                val database = p1 as SQLiteDatabase
                holder.database = database
                return Unit
            }

            11 -> {
                // Substitutes a marker when the element is the collection itself, so formatting a
                // self-containing collection does not recurse into its own toString.
                return if (p1 === target as AbstractCollection<*>) "(this Collection)" else p1.toString()
            }

            12 -> {
                val map = target as AbstractMap<*, *>
                val entry = p1 as Map.Entry<*, *>
                return buildString {
                    // The key and the value are each checked for being the map itself, for the
                    // same reason as kind 11.
                    append(if (entry.key === map) "(this Map)" else entry.key)
                    append('=')
                    append(if (entry.value === map) "(this Map)" else entry.value)
                }
            }

            13 -> {
                (target as ReadTracker).record(p1)
                return Unit
            }

            14 -> {
                val loop = target as RecomposeLoop
                // Shutdown handler for the recompose loop's effect job: p1 becomes the cause of
                // the cancellation that is handed on.
                val cause = p1 as Throwable?

                val cancellation = CancellationException("Recomposer effect job completed")
                cancellation.initCause(cause)

                val continuation: Continuation<Unit>?
                synchronized(loop.stateLock) {
                    // With a runner job: if the loop is already closed, the pending continuation
                    // is taken for resuming; otherwise the runner job is cancelled. Either way the
                    // pending continuation is cleared and a completion action finishes the
                    // shutdown later.
                    val job = loop.runnerJob
                    if (job != null) {
                        loop.state.update(LoopState.ShuttingDown)
                        continuation = if (loop.closed) loop.pendingContinuation?.also { loop.pendingContinuation = null } else {
                            job.cancel(cancellation)
                            null
                        }
                        loop.pendingContinuation = null
                        job.onCompletion(CompletionAction(12, loop, cause))
                    } else {
                        // With no runner job, the loop goes straight to ShutDown and keeps the cancellation
                        // as the close cause.
                        loop.closeCause = cancellation
                        loop.state.update(LoopState.ShutDown)
                        continuation = null
                    }
                }
                // Resumed only after stateLock is released, so the resumed code does not run while
                // that lock is held.
                continuation?.resumeWith(Result.success(Unit))
                return Unit
            }

            15 -> {
                val completer = target as k_2<Any?>
                val err = p1 as Throwable?
                if (err != null) {
                    // A cancellation goes to c(), any other error to d(err), and success goes to
                    // b(null).
                    if (err is CancellationException) completer.c() else completer.d(err)
                } else completer.b(null)
                return Unit
            }

            16 -> {
                val tracker = target as SessionTracker
                p1 as Throwable?
                tracker.pendingJob = null
                return Unit
            }

            17 -> {
                val provider = target as GraphProvider
                val config = p1 as GraphConfig
                return provider.factory.run {
                    // Graph creation happens under the factory lock. check throws
                    // IllegalStateException if the factory is closed. Each graph gets the next
                    // counter value as its name, so a counter at 2 yields "CameraGraph-3".
                    synchronized(lock) {
                        check(!closed)
                        val counter = GraphId.counter
                        create(config, GraphId("CameraGraph-${AtomicCounter.updater.incrementAndGet(counter)}"))
                    }
                }
            }

            18 -> {
                val surfaces = target as List<SurfaceHandle>
                p1 as Throwable?
                for (surface in surfaces) surface.release()
                return Unit
            }

            else -> {
                // Creates the snapshot from the source, then records its ID in the registry's open
                // set under the registry lock. withId returns a new set, which replaces the old
                // one.
                val snapshot = (target as SnapshotFactory).invoke(p1 as SnapshotSource) as StateSnapshot
                synchronized(SnapshotRegistry.lock) {
                    SnapshotRegistry.openIds = SnapshotRegistry.openIds.withId(snapshot.snapshotId())
                }
                return snapshot
            }
        }
    }
}
