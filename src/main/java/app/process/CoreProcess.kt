package app.process

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** One run of a native core: started with its arguments in [workDir], its output logged under [tag]. */
class CoreProcess(private val tag: String, private val binary: File, private val workDir: File) {
    @Volatile private var process: Process? = null

    /**
     * Starts the binary and gives it [waitMillis] to fail; true when it is still running then.
     * [fdToOpen] is handed to the child under the same number: a spawned child keeps no
     * descriptor but 0-2, so bash opens it again from the parent's /proc entry before exec.
     */
    fun start(args: List<String>, waitMillis: Long = 500L, fdToOpen: Int? = null): Boolean {
        val command = if (fdToOpen == null) {
            listOf(binary.absolutePath) + args
        } else {
            listOf("bash", "-c", "exec \"\$0\" \"\$@\" $fdToOpen<>/proc/\$PPID/fd/$fdToOpen", binary.absolutePath) + args
        }
        val started = try {
            ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start()
        } catch (e: IOException) {
            Log.e(tag, "cannot start ${binary.name}", e)
            return false
        }
        process = started
        thread(isDaemon = true, name = tag) {
            runCatching { started.inputStream.bufferedReader().forEachLine { Log.i(tag, it) } }
        }
        if (started.waitFor(waitMillis, TimeUnit.MILLISECONDS)) {
            Log.e(tag, "${binary.name} exited with ${started.exitValue()}")
            return false
        }
        return true
    }

    fun stop() {
        val running = process ?: return
        process = null
        running.destroy()
        if (!running.waitFor(2, TimeUnit.SECONDS)) running.destroyForcibly()
    }

    fun isAlive(): Boolean = process?.isAlive == true
}
