package app.vpn

import android.content.Context
import androidx.datastore.preferences.core.edit
import app.di.Backend
import app.prefs.AppPreferences
import app.prefs.dataStore
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Russian address ranges "bypass RU" sends direct: fetched from the backend's GeoIP source
 * ([Backend.baseUrl]/geoip/ru, one CIDR a line, # comments) and kept one a line in [file].
 */
class GeoIpStore(private val context: Context, private val httpClient: OkHttpClient) {
    val file: File get() = File(context.filesDir, "geoip_ru.txt")

    /** The stored ranges; none before the first refresh. */
    fun cidrs(): List<String> = if (file.isFile) file.readLines() else emptyList()

    /**
     * Fetches the ranges (blocking) and stores them with the time of the refresh; returns how many
     * were stored, or null when the source fails or sends none (the stored list then stays).
     */
    suspend fun refresh(): Int? {
        val request = Request.Builder().url("${Backend.baseUrl}/geoip/ru").build()
        val cidrs = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body!!.string().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        }
        if (cidrs.isEmpty()) return null
        file.writeText(cidrs.joinToString("\n"))
        context.dataStore.edit { it[AppPreferences.geoipLastRefreshKey] = System.currentTimeMillis() / 1000 }
        return cidrs.size
    }
}
