/*
 * Declares the DataStore preference keys for the app's settings and, for each instance,
 * twenty-five cold flows that each wrap the stored preferences in a SlotFlow with its own variant
 * number. The keys are static constants built once at class load, so all code using these
 * constants shares the same key objects. The constructor only captures the DataStore's data flow
 * for each field. Values are read when a flow is collected, and they pass through the
 * IndexedCollector that SlotFlow picks for that variant. putAccessKey is the one write method in
 * the class and goes through PreferencesKt.edit.
 */
package app.prefs;

import android.content.Context;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.core.PreferencesKt;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * DataStore-backed app settings: preference keys and flows over the stored preferences.
 */
public final class AppPreferences {

    /**
     * The name string of each key identifies the stored entry, so renaming a key leaves values
     * saved under the old name unread. The String or Long type chosen here must also match what
     * writers store.
     */
    public static final Preferences.Key<String> hwidKey = PreferencesKeys.stringKey("hwid");
    public static final Preferences.Key<String> happInstallIdKey = PreferencesKeys.stringKey("happ_install_id");
    public static final Preferences.Key<String> subscriptionUrlKey = PreferencesKeys.stringKey("subscription_url");
    public static final Preferences.Key<String> cachedServersKey = PreferencesKeys.stringKey("cached_servers");
    public static final Preferences.Key<String> vendorIdKey = PreferencesKeys.stringKey("vendor_id");
    public static final Preferences.Key<Long> updateIntervalHoursKey = PreferencesKeys.longKey("update_interval_hours");
    public static final Preferences.Key<String> lastSelectedServerIdKey = PreferencesKeys.stringKey("last_selected_server_id");
    public static final Preferences.Key<String> selectedCountryKey = PreferencesKeys.stringKey("selected_country");

    static {
        // Key is created but not kept.
        PreferencesKeys.stringKey("auto_connect");
    }

    /**
     * The byte counts, the expiry and the later offset and timestamp entries are Long keys, so
     * writers must supply Long values for them.
     */
    public static final Preferences.Key<Long> usedBytesKey = PreferencesKeys.longKey("used_bytes");
    public static final Preferences.Key<Long> totalBytesKey = PreferencesKeys.longKey("total_bytes");
    public static final Preferences.Key<Long> expireAtKey = PreferencesKeys.longKey("expire_at");
    public static final Preferences.Key<String> subscriptionStatusKey = PreferencesKeys.stringKey("subscription_status");
    public static final Preferences.Key<String> subscriptionMessageKey = PreferencesKeys.stringKey("subscription_message");
    public static final Preferences.Key<String> accessKey = PreferencesKeys.stringKey("access_key");
    public static final Preferences.Key<String> userEmailKey = PreferencesKeys.stringKey("user_email");
    public static final Preferences.Key<String> favoriteServersKey = PreferencesKeys.stringKey("favorite_servers");
    public static final Preferences.Key<String> supportMessagesKey = PreferencesKeys.stringKey("support_messages");
    public static final Preferences.Key<Long> supportUpdateOffsetKey = PreferencesKeys.longKey("support_update_offset");
    public static final Preferences.Key<Long> lastFetchAtKey = PreferencesKeys.longKey("last_fetch_at");

    static {
        // Key is created but not kept.
        PreferencesKeys.stringKey("auto_select");
    }

    /**
     * bypassRuKey and sortByPingKey are string keys, so their values are kept as text, not as
     * booleans.
     */
    public static final Preferences.Key<String> bypassRuKey = PreferencesKeys.stringKey("bypass_ru");
    public static final Preferences.Key<String> bypassDomainsKey = PreferencesKeys.stringKey("bypass_domains");
    public static final Preferences.Key<String> bypassIpsKey = PreferencesKeys.stringKey("bypass_ips");
    public static final Preferences.Key<String> bypassAppsKey = PreferencesKeys.stringKey("bypass_apps");
    public static final Preferences.Key<String> pingMethodKey = PreferencesKeys.stringKey("ping_method");
    public static final Preferences.Key<String> pingTargetKey = PreferencesKeys.stringKey("ping_target");
    public static final Preferences.Key<String> sortByPingKey = PreferencesKeys.stringKey("sort_by_ping");
    public static final Preferences.Key<Long> geoipLastRefreshKey = PreferencesKeys.longKey("geoip_last_refresh");
    public static final Preferences.Key<Long> accentColorKey = PreferencesKeys.longKey("accent_color");

    /**
     * Used by putAccessKey to reach the DataStore after construction.
     */
    public final Context appContext;
    /**
     * Each flow wraps the DataStore data with a SlotFlow variant, whose IndexedCollector index picks
     * the key the flow is named for. The field order differs from the variant order.
     */
    public final SlotFlow accentColorFlow;
    public final SlotFlow hwidFlow;
    public final SlotFlow installIdFlow;
    public final SlotFlow subscriptionUrlFlow;
    public final SlotFlow cachedServersFlow;
    public final SlotFlow vendorIdFlow;
    public final SlotFlow lastSelectedServerIdFlow;
    public final SlotFlow selectedCountryFlow;
    public final SlotFlow usedBytesFlow;
    public final SlotFlow totalBytesFlow;
    public final SlotFlow expireAtFlow;
    public final SlotFlow subscriptionStatusFlow;
    public final SlotFlow subscriptionMessageFlow;
    public final SlotFlow accessKeyFlow;
    public final SlotFlow favoriteServersFlow;
    public final SlotFlow supportMessagesFlow;
    public final SlotFlow supportUpdateOffsetFlow;
    public final SlotFlow lastFetchAtFlow;
    public final SlotFlow bypassRuFlow;
    public final SlotFlow bypassDomainsFlow;
    public final SlotFlow bypassIpsFlow;
    public final SlotFlow bypassAppsFlow;
    public final SlotFlow pingMethodFlow;
    public final SlotFlow pingTargetFlow;
    public final SlotFlow sortByPingFlow;

    /**
     * Builds 25 SlotFlow wrappers over the data flow from SettingsStore.getDataStore2(context) and
     * gives each field a distinct variant from 0 to 24. Changing a variant here changes the
     * IndexedCollector index the flow gets, so this number and SlotFlow's switch must be edited
     * together.
     */
    public AppPreferences(Context context) {
        this.appContext = context;
        // In SlotFlow, variant 9 maps to IndexedCollector index 1. It is the one variant below 18
        // that does not follow the +2 pattern.
        this.accentColorFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 9);
        // Variant 18 maps to index 11, and variants 19 to 22 on the following lines map to indices
        // 20 to 23.
        this.hwidFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 18);
        this.installIdFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 19);
        this.subscriptionUrlFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 20);
        this.cachedServersFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 21);
        this.vendorIdFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 22);
        // Data flow requested without being kept.
        SettingsStore.getDataStore2(context).getData();
        // Variant 23 maps to index 24, and variant 24 on the next line falls to SlotFlow's default
        // branch, index 25.
        this.lastSelectedServerIdFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 23);
        this.selectedCountryFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 24);
        // Variants 0 to 8, assigned from here on, map to index variant + 2, so usedBytesFlow gets
        // index 2 and supportUpdateOffsetFlow gets index 10.
        this.usedBytesFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 0);
        this.totalBytesFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 1);
        this.expireAtFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 2);
        this.subscriptionStatusFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 3);
        this.subscriptionMessageFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 4);
        this.accessKeyFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 5);
        SettingsStore.getDataStore2(context).getData();
        this.favoriteServersFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 6);
        this.supportMessagesFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 7);
        this.supportUpdateOffsetFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 8);
        // Variants 10 to 17 also map to variant + 2, so lastFetchAtFlow gets index 12 and
        // sortByPingFlow gets index 19.
        this.lastFetchAtFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 10);
        SettingsStore.getDataStore2(context).getData();
        this.bypassRuFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 11);
        this.bypassDomainsFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 12);
        this.bypassIpsFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 13);
        this.bypassAppsFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 14);
        this.pingMethodFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 15);
        this.pingTargetFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 16);
        this.sortByPingFlow = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 17);
        SettingsStore.getDataStore2(context).getData();
    }

    /**
     * Writes through PreferencesKt.edit with a SetAccessKeyLambda built from accessKey and null.
     * Returns COROUTINE_SUSPENDED while the edit is pending, otherwise Unit.
     */
    public final Object putAccessKey(String accessKey, ContinuationImpl continuation) {
        // The DataStore is looked up from appContext on each call. edit runs SetAccessKeyLambda on
        // a mutable copy of the current preferences and stores the result as one atomic update.
        Object edit = PreferencesKt.edit(SettingsStore.getDataStore2(appContext), new SetAccessKeyLambda(accessKey, null), continuation);
        // edit's own result, the updated Preferences, is dropped and replaced by Unit. The
        // suspension marker is passed back unchanged, so the caller suspends until the write
        // finishes.
        return edit == CoroutineSingletons.COROUTINE_SUSPENDED ? edit : Unit.INSTANCE;
    }
}
