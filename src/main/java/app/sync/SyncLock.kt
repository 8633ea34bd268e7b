/*
 * A lock that cannot be re-entered: taking it while it is held fails with IllegalStateException,
 * even for the same owner. release checks that the lock is held and, for a non-null owner, that it
 * is the holder by identity, then clears both.
 */
package app.sync

/** A lock held by one owner at a time; release frees it. A null owner stands for whoever holds it. */
class SyncLock {
    var isLocked = false
        private set
    private var holder: LockOwner? = null

    fun lock(owner: LockOwner?) = synchronized(this) {
        check(!isLocked) { "Already locked" }
        isLocked = true
        holder = owner
    }

    fun release(owner: LockOwner?) = synchronized(this) {
        check(isLocked) { "This lock is not locked" }
        check(owner == null || owner === holder) { "This lock is held by another owner" }
        isLocked = false
        holder = null
    }
}

class LockOwner
