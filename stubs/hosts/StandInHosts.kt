// Stand-in: the app's backend hosts on one loopback server (okhttp's MockWebServer). Each stand-in
// host is a Dispatcher mounted under its own first path segment ("/support", "/update", ...);
// app.di.Backend.baseUrl points at this server.
package stubs.hosts

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInHosts(private val routes: Map<String, Dispatcher>) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on loopback and returns the base URL (no trailing slash); stop it with server.shutdown(). */
    fun start(): String {
        server.start()
        return server.url("/").toString().trimEnd('/')
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val first = request.requestUrl?.pathSegments?.firstOrNull() ?: ""
        return routes[first]?.dispatch(request) ?: MockResponse().setResponseCode(404)
    }
}
