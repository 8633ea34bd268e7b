/*
 * Runs the worker's blocking work on the current thread, then resumes the continuation with Unit;
 * if doWork throws, the continuation is not resumed.
 */
package app.worker

import kotlin.coroutines.Continuation

/** A worker whose work blocks the thread that does it. */
class BlockingWorker(private val work: Runnable) {
    fun doWork() = work.run()
}

/** Does the worker's work, then resumes [completion] if one is given. */
class WorkerTask(private val worker: BlockingWorker, private val completion: Continuation<Unit>?) : Runnable {
    override fun run() {
        worker.doWork()
        completion?.resumeWith(Result.success(Unit))
    }
}
