/*
 * An AsyncTimeout bound to a socket. When the deadline passes, timedOut closes the socket, and
 * timeouts surface as SocketTimeoutException carrying any cause.
 */
package app.bytes

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import okio.AsyncTimeout

internal class SocketAsyncTimeout(
    val socket: Socket,
) : AsyncTimeout() {

    override fun newTimeoutException(cause: IOException?) = SocketTimeoutException("timeout").apply {
        if (cause != null) initCause(cause)
    }

    override fun timedOut() {
        val socket = socket
        try {
            socket.close()
        } catch (e: Exception) {
            TimeoutLogger.logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only AssertionErrors matched by isAndroidGetsocknameError are logged; any other
            // propagates.
            if (!e.isAndroidGetsocknameError()) {
                throw e
            }
            TimeoutLogger.logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
