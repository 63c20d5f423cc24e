/*
 * Hands out the app's services, each built lazily and cached per application Context under a
 * string name. Every factory receives the application Context and asks the locator for its own
 * dependencies, so preferences, the HTTP client and the app scope are shared by everything built
 * on them. Several accessors are aliases that return the cached instance of another one, for
 * example settingsStore, repository and preferences.
 */
package app.di

import android.content.Context
import app.prefs.AppPreferences
import app.session.DeviceIdProvider
import app.subscription2.SupportApi
import app.subscription2.SupportRepository
import app.subscription2.SubscriptionRepository
import app.tasks.ServerHolder
import app.vpn.GeoIpStore
import app.vpn.ServerSelector
import client.ApiClient
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/** The app's services: each is created on first use, once per application Context, and shared. */
object ServiceLocator {
    /**
     * Weak keys let a Context's whole service map go once that Context is no longer strongly
     * reachable; every read and write goes through single, under one lock.
     */
    private val services = WeakHashMap<Context, MutableMap<String, Any>>()

    /**
     * The lock is the object's monitor and is reentrant, so a factory that calls single for its
     * dependencies on the same thread does not deadlock.
     */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> single(context: Context, name: String, create: (Context) -> T): T {
        // Falls back to the given Context when it has no application Context, so that Context then
        // keys its own map.
        val app = context.applicationContext ?: context
        // getOrPut runs create before it puts, so nested single calls can add other names to the
        // same inner map. The cast is unchecked: each name must always be used with one type.
        return services.getOrPut(app) { HashMap() }.getOrPut(name) { create(app) } as T
    }

    fun preferences(context: Context): AppPreferences = single(context, "preferences") { AppPreferences(it) }

    fun settingsStore(context: Context): AppPreferences = preferences(context)

    fun repository(context: Context): AppPreferences = preferences(context)

    fun deviceIdProvider(context: Context): DeviceIdProvider =
        single(context, "deviceIdProvider") { DeviceIdProvider(preferences(it)) }

    fun httpClient(context: Context): OkHttpClient = single(context, "httpClient") { OkHttpClient() }

    /** App-wide scope for work that outlives a screen. */
    fun appScope(context: Context): CoroutineScope =
        single(context, "appScope") { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    fun subscriptionRepository(context: Context): SubscriptionRepository = single(context, "subscriptionRepository") {
        SubscriptionRepository(preferences(it), appScope(it), httpClient(it))
    }

    fun refresher(context: Context): SubscriptionRepository = subscriptionRepository(context)

    fun subscriptionRefresher(context: Context): SubscriptionRepository = subscriptionRepository(context)

    fun apiClient(context: Context): ApiClient = single(context, "apiClient") { ApiClient(it) }

    /** The stored servers with their pings, and the selected server. */
    fun subscriptionServerSelector(context: Context): ServerSelector = single(context, "serverSelector") {
        // The selector and the ServerHolder below get the same cached preferences, repository and
        // scope instances.
        ServerSelector(preferences(it), subscriptionRepository(it), appScope(it))
    }

    /** Pings the stored servers and picks the fastest (ping all, auto-select, the worker). */
    fun serverSelector(context: Context): ServerHolder = single(context, "serverHolder") {
        ServerHolder(apiClient(it), subscriptionServerSelector(it), preferences(it))
    }

    fun vpnServerSelector(context: Context): ServerHolder = serverSelector(context)

    fun geoIpStore(context: Context): GeoIpStore = single(context, "geoIpStore") { GeoIpStore(it, httpClient(it)) }

    fun supportApi(context: Context): SupportApi =
        single(context, "supportApi") { SupportApi(httpClient(it)) { subscriptionRepository(it).getOrCreateInstallId() } }

    fun supportRepository(context: Context): SupportRepository =
        single(context, "supportRepository") { SupportRepository(preferences(it), supportApi(it)) }
}
