/*
 * Timeout whose checks never throw and whose setters ignore their arguments, returning itself.
 */
package app.bytes

import java.util.concurrent.TimeUnit
import okio.Timeout

class NoOpTimeout : Timeout() {
    override fun throwIfReached() {
    }

    override fun timeout(duration: Long, unit: TimeUnit) = this

    override fun deadlineNanoTime(deadlineNanoTime: Long) = this
}
