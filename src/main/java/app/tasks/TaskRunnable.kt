/*
 * Runs one small job on an untyped target, chosen by kind. The jobs are: removing a scheduled
 * handler callback, running a runnable, draining a sequential queue, cancelling a future, clearing
 * a holder, refreshing view state, showing a toolbar overflow menu, stepping an auto-scroll loop,
 * handing off a pending value, running a Room invalidation pass, or performing a back press. Each
 * branch casts target to the type it needs, so a mismatched kind and target throws
 * ClassCastException. The queue kind works through drainQueue and the invalidation kind through
 * queryInvalidatedTableIds, and both use the same target.
 */
package app.tasks

import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.Logger
import androidx.appcompat.widget.Y_2
import androidx.core.view.F_2
import androidx.core.view.ViewCompat
import androidx.core.widget.ListViewCompat
import androidx.lifecycle.B_2
import androidx.room.o_2
import androidx.sqlite.db.SimpleSQLiteQuery
import app.activity.HostActivity
import app.database.helper.OpenHelper
import app.holders.ClearableHolder
import java.util.concurrent.Future
import java.util.concurrent.locks.Lock

/**
 * Runs one of several small tasks on [target]; [kind] selects which one.
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {

    /** Reads the ids of all invalidated tables and resets the invalidation flags if any were found. */
    fun queryInvalidatedTableIds(): Set<Int> {
        // The target must be the tracker whose field a runs the query. Column 0 of every row with
        // invalidated = 1 is added to the set.
        val tracker = target as o_2
        val invalidatedTableIds = buildSet<Int> {
            tracker.a.query(
                SimpleSQLiteQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;")
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        // Skipping the statement when nothing was found avoids a write on passes with no
        // invalidations.
        if (invalidatedTableIds.isNotEmpty()) {
            // A null h throws IllegalStateException here, and the kind 9 caller catches it and
            // logs it.
            checkNotNull(tracker.h)
            val statement = requireNotNull(tracker.h)
            statement.execute()
        }
        // Kind 9 calls this inside a transaction it began, so the read and the reset commit
        // together.
        return invalidatedTableIds
    }

    /** Runs queued tasks one after another until the queue is empty. */
    fun drainQueue() {
        // claimed is set at most once, on the first loop pass, when this call takes the runner
        // from idle to busy.
        var claimed = false
        var interrupted = false
        try {
            while (true) {
                val runner = target as SequentialRunner
                // Every state change and poll happens under the queue's monitor, so only one
                // drainer can move the state to 4 at a time.
                val runnable: Runnable = synchronized(runner.queue) {
                    if (!claimed) {
                        // 4 marks the runner as busy, 1 as idle
                        if (runner.state == 4) {
                            // If another drainer already holds the runner, this call returns at
                            // once and leaves runCount unchanged.
                            return
                        }
                        // runCount rises once per successful claim, not once per task.
                        runner.runCount += 1L
                        runner.state = 4
                        claimed = true
                    }
                    val next = runner.queue.poll() as Runnable?
                    if (next == null) {
                        // The state goes back to 1 inside the same lock that saw the empty queue,
                        // so a later claim can succeed.
                        runner.state = 1
                        return
                    }
                    next
                }
                // Thread.interrupted clears the flag before each task, so one task's interrupt
                // does not carry into the next. The collected flag is raised again in finally.
                interrupted = interrupted or Thread.interrupted()
                try {
                    runnable.run()
                } catch (e: RuntimeException) {
                    // A RuntimeException from one task is logged and the loop moves on. An Error
                    // propagates out instead.
                    Logger.e("SequentialExecutor", "Exception while executing runnable $runnable", e)
                }
            }
        } finally {
            if (interrupted) {
                // Restores any interrupt that was cleared during the loop, so the caller still
                // sees it.
                Thread.currentThread().interrupt()
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val scheduled = target as ScheduledCallback
                // getAndSet swaps the reference to null in one step. Only a caller that gets a
                // non-null value removes the callback from the handler, so removal happens at most
                // once.
                if ((scheduled.pending as PendingCallback).callback.getAndSet(null) != null) {
                    (scheduled.handler as Handler).removeCallbacks(scheduled.pending as PendingCallback)
                }
            }
            1 -> (target as Runnable).run()
            2 -> try {
                drainQueue()
            } catch (e: Error) {
                val runner = target as SequentialRunner
                synchronized(runner.queue) {
                    runner.state = 1
                }
                throw e
            }
            // cancel(true) also interrupts the task if it is running.
            3 -> (target as Future<*>).cancel(true)
            4 -> {
                val holder = target as ClearableHolder
                holder.second = null
                holder.first = null
            }
            5 -> {
                val view = target as Y_2
                view.R = null
                view.drawableStateChanged()
            }
            6 -> (target as Toolbar).showOverflowMenu()
            7 -> {
                val helper = target as androidx.core.widget.e_2
                // Steps run only while U is set. Each continuing step reposts this runnable for
                // the next animation frame, so clearing U ends the loop.
                if (helper.U) {
                    val scroller = helper.x
                    // S marks the first step: it stamps e and f with the current time, resets g to
                    // -1 and sets h to 0.5.
                    if (helper.S) {
                        helper.S = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = now
                        scroller.g = -1L
                        scroller.f = now
                        scroller.h = 0.5f
                    }
                    // The loop stops once g is positive and the current time has passed g plus i,
                    // or when e() returns false.
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !helper.e()) {
                        helper.U = false
                    } else {
                        val cancelPending = helper.T
                        val view: View = helper.I
                        // When T is set, one cancel event (action 3, MotionEvent.ACTION_CANCEL) is
                        // sent to the view and then recycled.
                        if (cancelPending) {
                            helper.T = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
                            view.onTouchEvent(event)
                            event.recycle()
                        }
                        // A zero f means no start time was stamped, so no elapsed time can be
                        // measured.
                        if (scroller.f == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val currentTime = AnimationUtils.currentAnimationTimeMillis()
                        val value = scroller.a(currentTime)
                        val elapsed = currentTime - scroller.f
                        // f moves to the current time, so the next step measures only the time
                        // since this one.
                        scroller.f = currentTime
                        // value*4 - 4*value*value is 4v(1-v): 0 at v=0 and at v=1, with a peak of
                        // 1 at v=0.5. With 16 ms elapsed, v=0.5 and d=2.0, the delta is
                        // (16*1*2).toInt() = 32.
                        val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d).toInt()
                        ListViewCompat.scrollListBy(helper.W, delta)
                        F_2.a
                        // Reposting keeps the scroll going one frame at a time until the stop
                        // check clears U.
                        ViewCompat.postOnAnimation(view, this)
                    }
                }
            }
            8 -> {
                val liveData = target as B_2
                val pending: Any?
                synchronized(liveData.a) {
                    pending = liveData.f
                    liveData.f = B_2.k
                }
                liveData.h(pending)
            }
            9 -> {
                val tracker = target as o_2
                // The close lock is held for the whole check-and-reset, and finally releases it on
                // every path, including the early return.
                val lock: Lock = tracker.a.`getCloseLock$room_runtime_release`()
                lock.lock()
                val invalidatedTableIds: Set<Int> = try {
                    // The pass goes ahead only if c() is true, f flips from true to false (so only
                    // one of any overlapping runs proceeds), and no transaction is open.
                    if (tracker.c() && tracker.f.compareAndSet(true, false) && !tracker.a.inTransaction()) {
                        val database = (tracker.a.getOpenHelper() as OpenHelper).writableDatabase()
                        // The query and the reset share one transaction, so both commit or neither
                        // does.
                        database.beginTransaction()
                        try {
                            val ids = queryInvalidatedTableIds()
                            database.setTransactionSuccessful()
                            ids
                        } finally {
                            database.endTransaction()
                        }
                    } else {
                        return
                    }
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } finally {
                    lock.unlock()
                }
                // Observers in k are notified only after the lock is released and only with a
                // non-empty set. The loop holds k's monitor while it iterates.
                if (invalidatedTableIds.isNotEmpty()) {
                    synchronized(tracker.k) {
                        for (entry in tracker.k) {
                            ((entry as Map.Entry<*, *>).value as androidx.room.m_2).a(invalidatedTableIds)
                        }
                    }
                }
            }
            else -> try {
                // Only these two exceptions, matched by their exact messages, are swallowed. Any
                // other exception is rethrown.
                HostActivity.performBackPressed(target as HostActivity)
            } catch (e: IllegalStateException) {
                if (!TextUtils.equals(e.message, "Can not perform this action after onSaveInstanceState")) {
                    throw e
                }
            } catch (e: NullPointerException) {
                if (!TextUtils.equals(e.message, "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                    throw e
                }
            }
        }
    }
}
