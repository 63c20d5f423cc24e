// Stand-in: the VPN provider's subscription server, the host behind the user's subscription link.
// Answers GET /<mount>/<name> from the files in stubs/hosts/subscription/: <name>.txt is the body,
// and each "Name: value" line of <name>.headers is sent as a header (subscription-userinfo with
// upload/download/total/expire, subscription-status, profile-title, profile-update-interval). A
// name without a body file is answered 404, as a provider answers a subscription it no longer
// knows. It runs on a loopback server of its own: StandInHosts(mapOf("sub" to SubscriptionHost())).
package stubs.hosts

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class SubscriptionHost(private val dir: File = File("stubs/hosts/subscription")) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val name = request.requestUrl?.pathSegments?.lastOrNull().orEmpty()
        val body = File(dir, "$name.txt")
        if (request.method != "GET" || name.isBlank() || !body.isFile) return MockResponse().setResponseCode(404)
        val response = MockResponse().setBody(body.readText())
        File(dir, "$name.headers").takeIf { it.isFile }?.readLines()
            ?.filter { ':' in it }
            ?.forEach { response.addHeader(it) }
        return response
    }
}
