/*
 * Launches tun2socks on an existing TUN file descriptor and forwards its traffic to the local
 * SOCKS proxy named by the credentials. Any earlier process on the owner is stopped first. The
 * descriptor is then made inheritable, and the new CoreProcess is stored on the owner before it
 * starts.
 */
package app.tun

import android.util.Log
import app.tasks.findBinary
import com.norviro.app.core.xray.SocksCredentials
import app.process.CoreProcess

class Tun2SocksStarter(
    private val owner: TunController,
    private val fd: Int,
    private val credentials: SocksCredentials,
) {
    fun start(): Boolean {
        owner.process?.stop()
        owner.process = null
        val binary = findBinary(owner.context, "libtun2socks.so", "tun2socks", "tun2socks") ?: run {
            Log.e("tun2socks", "tun2socks binary not found in jniLibs nor assets")
            return false
        }

        // Clear FD_CLOEXEC on the tun fd before spawning so the child process keeps it open.
        try {
            // Wraps the raw int in a FileDescriptor by setting its private descriptor field, since
            // Os.fcntlInt takes a FileDescriptor.
            val jfd = java.io.FileDescriptor()
            val field = java.io.FileDescriptor::class.java.getDeclaredField("descriptor")
            field.isAccessible = true
            field.setInt(jfd, fd)
            val flags = android.system.Os.fcntlInt(jfd, android.system.OsConstants.F_GETFD, 0)
            if (flags and android.system.OsConstants.FD_CLOEXEC != 0) {
                // Clears only the FD_CLOEXEC bit and keeps the other descriptor flags.
                android.system.Os.fcntlInt(jfd, android.system.OsConstants.F_SETFD, flags and android.system.OsConstants.FD_CLOEXEC.inv())
                Log.i("tun2socks", "Cleared FD_CLOEXEC on tun fd=$fd")
            } else {
                Log.i("tun2socks", "FD_CLOEXEC already cleared on tun fd=$fd")
            }
        } catch (e: Exception) {
            // A failure here is only logged; the launch still goes ahead.
            Log.w("tun2socks", "clearCloexec failed for fd=$fd", e)
        }

        return CoreProcess("tun2socks", binary, owner.context.filesDir)
            .also { owner.process = it }
            .start(
                listOf(
                    "-device", "fd://$fd",
                    "-proxy", credentials.toProxyUrl(),
                    "-loglevel", "warn",
                ),
                fdToOpen = fd,
            )
    }



}
