package app.di

/**
 * The one setting for the address of the app's backend (support chat and Telegram binding, key by
 * e-mail, in-app update, GeoIP ranges): a base URL without a trailing slash, each service under its
 * own path below it. The start and the tests point it at the loopback stand-ins.
 */
object Backend {
    @Volatile
    var baseUrl: String = System.getProperty("norviro.backend.url", "")

    /** The VPN provider's subscription host that a bare token's link is built on (<subscriptionUrl>/<token>). */
    @Volatile
    var subscriptionUrl: String = System.getProperty("norviro.subscription.url", "https://subscription.example")
}
