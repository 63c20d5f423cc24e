// Stand-in: the app's update server (app.di.Backend.baseUrl + "/update"). GET /update/latest answers
// the latest version as JSON {"version", "description", "apkUrl"}; the apkUrl, on this server,
// serves the given apk file (404 while there is none). Mount it as StandInHosts(mapOf("update" to it)).
package stubs.hosts

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class UpdateServer(
    private val version: String,
    private val description: String,
    private val apk: ByteArray?,
) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val apkPath = "/update/apk/$version.apk"
        return when {
            url.encodedPath == "/update/latest" -> MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("version", version).put("description", description)
                    .put("apkUrl", url.resolve(apkPath).toString()).toString())
            url.encodedPath == apkPath && apk != null -> MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(apk))
            else -> MockResponse().setResponseCode(404)
        }
    }
}
