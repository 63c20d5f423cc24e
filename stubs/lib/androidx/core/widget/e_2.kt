// Stand-in for androidx.core.widget.ListViewAutoScrollHelper with AutoScrollHelper (core 1.13.1,
// minified as e_2): the fields and shouldAnimate its scroll runnable uses, and its ClampedScroller.
package androidx.core.widget

import android.view.View
import android.widget.ListView

abstract class e_2 {
    /** mAnimating, mNeedsReset, mNeedsCancel */
    abstract var U: Boolean
    abstract var S: Boolean
    abstract var T: Boolean

    /** mScroller */
    abstract val x: ClampedScroller

    /** mTarget as a View and as the ListView */
    abstract val I: View
    abstract val W: ListView

    /** shouldAnimate */
    abstract fun e(): Boolean

    /** AutoScrollHelper.ClampedScroller (private): times, ramp-down, stop value and velocity. */
    abstract class ClampedScroller {
        abstract var e: Long
        abstract var f: Long
        abstract var g: Long
        abstract var h: Float
        abstract val i: Int
        abstract val d: Float

        /** getValueAt */
        abstract fun a(currentTime: Long): Float
    }
}
