package app.camera

import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CaptureResult
import app.actions.CompletionAction
import app.async.CompletableWork
import app.atomic.AtomicCounter
import app.channels.EventChannel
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

/**
 * One function type shared by many callbacks. kind picks the branch and fixes the types target and
 * p1 must have; a mismatched pair fails its cast.
 */
class DispatchingFunction(val target: Any?, val kind: Int) : (Any?) -> Any? {

    /**
     * Builds the lock-release branch (kind 7). The owner is not kept.
     */
    constructor(lock: SyncLock, owner: LockOwner) : this(lock, 7)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val h1 = target as CompletableWork
                val it = p1 as Throwable?
                val unit = Unit
                h1.finish(unit)
                return unit
            }

            1 -> {
                val h1 = target as SessionHandle
                val it = p1 as Throwable?
                (h1 as SessionHandleImpl).job.finish(Unit)
                return Unit
            }

            2 -> {
                val h1 = target as ActiveCameraTracker
                val activeCamera = p1 as ActiveCamera
                (h1.holder.channel as EventChannel).offer(ActiveCameraChanged(activeCamera))
                return Unit
            }

            3 -> {
                ((target as RequestBuffer).pending as ArrayDeque<Any?>).addLast(p1)
                return Unit
            }

            4 -> {
                ((target as StateHolder).queue as ArrayDeque<Any?>).addLast(p1)
                return Unit
            }

            5 -> {
                val h1 = target as Map<*, *>
                val metadata = p1 as FrameMetadata
                for ((key, value) in h1) {
                    // A frame matches only if, for every key, its metadata value is in that key's
                    // allowed list. An empty map matches every frame.
                    if (!(value as List<*>).contains(metadata.get(key as CaptureResult.Key<*>))) {
                        return false
                    }
                }
                return true
            }

            6 -> {
                val h1 = target as ValueProvider
                return h1.invoke()
            }

            7 -> {
                val h1 = target as SyncLock
                val throwable = p1 as Throwable?
                h1.release(null)
                return Unit
            }

            8 -> {
                val h1 = target as PendingResult
                val exception = p1 as Void?
                return h1.result
            }

            9 -> {
                val h1 = target as TargetHost
                val version = p1 as Int
                val tracked = h1.target
                // Refreshes only when a target is tracked and it matches this version.
                if (tracked != null && tracked.matches(version)) tracked.refresh()
                return Unit
            }

            10 -> {
                val h1 = target as DatabaseHolder

                val cursor = p1 as SQLiteDatabase
                h1.database = cursor
                return Unit
            }

            11 -> {
                // A collection that contains itself prints a marker instead of recursing forever.
                return if (p1 === target as AbstractCollection<*>) "(this Collection)" else p1.toString()
            }

            12 -> {
                val h1 = target as AbstractMap<*, *>
                val entry = (p1 as Map.Entry<*, *>)
                // The same self-reference guard applies to the key and the value separately.
                return buildString {
                    append(if (entry.key === h1) "(this Map)" else entry.key)
                    append('=')
                    append(if (entry.value === h1) "(this Map)" else entry.value)
                }
            }

            13 -> {
                (target as ReadTracker).record(p1)
                return Unit
            }

            14 -> {
                val h1 = target as RecomposeLoop
                val it = p1 as Throwable?

                val cce: CancellationException = CancellationException("Recomposer effect job completed")
                // The completion cause is kept as the cause of the cancellation.
                cce.initCause(it)

                val continuation: Continuation<Unit>?
                synchronized(h1.stateLock) {
                    val job = h1.runnerJob
                    if (job != null) {
                        h1.state.update(LoopState.ShuttingDown)
                        // When closed, the waiting continuation is taken and cleared. Otherwise
                        // the runner job is cancelled and nothing is resumed.
                        continuation = if (h1.closed) h1.pendingContinuation?.also { h1.pendingContinuation = null } else {
                            job.cancel(cce)
                            null
                        }
                        h1.pendingContinuation = null
                        job.onCompletion(CompletionAction(12, h1, it))
                    } else {
                        // With no runner job, the loop goes straight to ShutDown and keeps cce as
                        // the close cause.
                        h1.closeCause = cce
                        h1.state.update(LoopState.ShutDown)
                        continuation = null
                    }
                }
                // Resumed only after stateLock is released, so the continuation never runs while
                // holding it.
                continuation?.resumeWith(Result.success(Unit))
                return Unit
            }

            15 -> {
                val h1 = target as androidx.concurrent.futures.k_2<Any?>
                val err = p1 as Throwable?
                if (err != null) {
                    if (err is CancellationException) h1.c() else h1.d(err)
                } else h1.b(null)
                return Unit
            }

            16 -> {
                val h1 = target as SessionTracker
                val throwable = p1 as Throwable?
                h1.pendingJob = null
                return Unit
            }

            17 -> {
                val h1 = target as GraphProvider
                val config = (p1 as GraphConfig)
                return h1.factory.run {
                    // Creation runs under the factory lock and throws IllegalStateException once
                    // closed. Each call takes the next counter value, so graph names never repeat.
                    synchronized(lock) {
                        check(!closed)
                        val counter = GraphId.counter
                        create(config, GraphId("CameraGraph-${AtomicCounter.updater.incrementAndGet(counter)}"))
                    }
                }
            }

            18 -> {
                val surfaces = target as List<SurfaceHandle>
                val throwable = p1 as Throwable?
                for (i in surfaces) i.release()
                return Unit
            }

            else -> {
                val snapshot = (target as SnapshotFactory).invoke(p1 as SnapshotSource) as StateSnapshot
                // The new snapshot's id is added to the open set under the registry lock.
                synchronized(SnapshotRegistry.lock) {
                    SnapshotRegistry.openIds = SnapshotRegistry.openIds.withId(snapshot.snapshotId())
                }
                return snapshot
            }
        }
    }
}
