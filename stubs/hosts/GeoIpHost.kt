// Stand-in: the GeoIP CIDR source of the app's backend (app.di.Backend.baseUrl + "/geoip"). GET
// /geoip/<list> answers the CIDR list kept in stubs/hosts/geoip/<list>.txt (one range a line), 404
// for a list it does not have. Mount it as StandInHosts(mapOf("geoip" to GeoIpHost())).
package stubs.hosts

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class GeoIpHost(private val dir: File = File("stubs/hosts/geoip")) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        val list = File(dir, "${segments.getOrNull(1)}.txt")
        if (request.method != "GET" || segments.size != 2 || !list.isFile) return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "text/plain").setBody(list.readText())
    }
}
