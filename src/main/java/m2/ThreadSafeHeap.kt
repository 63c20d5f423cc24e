/*
 * Keeps DelayedTask entries in an array-backed binary min-heap ordered by compareTo. The element
 * count lives in _size and is read and written only through the companion field updater. Insertion
 * appends and sifts up with c; removal at any index swaps with the last slot and sifts up or down.
 * d keeps each task's y equal to its array position, which makes removal by index possible.
 */
package m2

import h2.DelayedTask
import h2.DelayedTaskQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

// Binary min-heap of tasks ordered by compareTo
open class ThreadSafeHeap {
    // Accessed only through the field updater [b]
    @Volatile
    private var _size = 0

    @JvmField
    var a: Array<DelayedTask?>? = null

    fun a(t: DelayedTask) {
        t.c(this as DelayedTaskQueue)
        var res = a
        val updater = b
        // The array starts with 4 slots and doubles when full: a fifth insert copies 4 slots into
        // an array of 8.
        if (res == null) {
            res = arrayOfNulls(4)
            a = res
        } else if (updater.get(this) >= res.size) {
            res = res.copyOf(updater.get(this) * 2)
            a = res
        }
        // The count is raised before sifting so that c and d see the new element as part of the
        // heap.
        val size = updater.get(this)
        updater.set(this, size + 1)
        res[size] = t
        t.y = size
        c(size)
    }

    /**
     * The count is lowered first, so the last element sits at the new size. Index i is swapped
     * with it, and the element removed from the heap ends up in that last slot.
     */
    fun b(i: Int): DelayedTask {
        val arr = a!!
        val updater = b
        updater.set(this, updater.get(this) - 1)
        var index = i
        if (index < updater.get(this)) {
            d(index, updater.get(this))
            // Sift either down or up
            val parentIndex = (index - 1) / 2
            // A moved element smaller than its parent can only need to go up; otherwise it can
            // only need to go down.
            if (index > 0 && arr[index]!!.compareTo(arr[parentIndex]!!) < 0) {
                d(index, parentIndex)
                c(parentIndex)
            } else {
                while (true) {
                    val left = 2 * index + 1
                    if (left >= updater.get(this)) break
                    val items = a!!
                    val right = 2 * index + 2
                    // The smaller child is chosen so that after the swap the parent is not larger
                    // than either child.
                    val nextDown =
                        if (right < updater.get(this) && items[right]!!.compareTo(items[left]!!) < 0) right else left
                    if (items[index]!!.compareTo(items[nextDown]!!) <= 0) break
                    // continue sifting down
                    d(index, nextDown)
                    index = nextDown
                }
            }
        }
        // The removed task has its y set to -1, which marks it as no longer in the heap.
        val size = updater.get(this)
        val node = arr[size]!!
        node.c(null)
        node.y = -1
        arr[size] = null // let gc do its work
        return node
    }

    fun c(i: Int) {
        var kIndex = i
        while (kIndex > 0) {
            val arr = a!!
            val j = (kIndex - 1) / 2
            if (arr[j]!!.compareTo(arr[kIndex]!!) <= 0) return
            d(kIndex, j)
            kIndex = j
        }
    }

    /**
     * Both tasks' y fields are updated with every swap, so a stored index always matches the array
     * slot.
     */
    fun d(i: Int, j: Int) {
        val arr = a!!
        val tj = arr[j]!!
        val ti = arr[i]!!
        arr[i] = tj
        arr[j] = ti
        tj.y = i
        ti.y = j
    }

    companion object {
        @JvmField
        val b: AtomicIntegerFieldUpdater<ThreadSafeHeap> =
            AtomicIntegerFieldUpdater.newUpdater(ThreadSafeHeap::class.java, "_size")
    }
}
