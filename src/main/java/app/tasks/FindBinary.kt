package app.tasks

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The native core [libName] from the app's native library dir, else [assetDir]/[assetName] copied
 * out of the assets into filesDir and made executable; null when neither has it.
 */
fun findBinary(ctx: Context, libName: String, assetDir: String, assetName: String): File? {
    val lib = File(ctx.applicationInfo.nativeLibraryDir, libName)
    if (lib.isFile) return lib
    val copy = File(ctx.filesDir, assetName)
    if (copy.canExecute()) return copy
    return try {
        ctx.assets.open("$assetDir/$assetName").use { input -> copy.outputStream().use { input.copyTo(it) } }
        copy.setExecutable(true)
        copy
    } catch (e: IOException) {
        copy.delete()
        null
    }
}
