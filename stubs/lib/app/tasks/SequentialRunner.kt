// Stand-in for camera-core's SequentialExecutor (camera-core 1.5.3, package-private): its task
// queue, run state and run count.
package app.tasks

import java.util.Deque

abstract class SequentialRunner {
    abstract val queue: Deque<Runnable>
    abstract var state: Int
    abstract var runCount: Long
}
