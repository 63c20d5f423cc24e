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
     * The key name strings are what the DataStore file stores values under. Renaming one leaves
     * the values saved under the old name unreachable.
     */
    public static final Preferences.Key<String> hwidKey = PreferencesKeys.stringKey("hwid");
    public static final Preferences.Key<String> happInstallIdKey = PreferencesKeys.stringKey("happ_install_id");
    public static final Preferences.Key<String> subscriptionUrlKey = PreferencesKeys.stringKey("subscription_url");
    public static final Preferences.Key<String> cachedServersKey = PreferencesKeys.stringKey("cached_servers");
    public static final Preferences.Key<String> vendorIdKey = PreferencesKeys.stringKey("vendor_id");
    /**
     * Stored as a Long. The key's type and its name go together, so a reader must use this same
     * typed key to get the value back.
     */
    public static final Preferences.Key<Long> updateIntervalHoursKey = PreferencesKeys.longKey("update_interval_hours");
    public static final Preferences.Key<String> lastSelectedServerIdKey = PreferencesKeys.stringKey("last_selected_server_id");
    public static final Preferences.Key<String> selectedCountryKey = PreferencesKeys.stringKey("selected_country");

    static {
        // Key is created but not kept.
        PreferencesKeys.stringKey("auto_connect");
    }

    /**
     * Byte counts are kept as Long, so totals above the int range are held without overflow.
     */
    public static final Preferences.Key<Long> usedBytesKey = PreferencesKeys.longKey("used_bytes");
    public static final Preferences.Key<Long> totalBytesKey = PreferencesKeys.longKey("total_bytes");
    /**
     * Kept as a Long like the other timestamps here, such as last_fetch_at and geoip_last_refresh.
     */
    public static final Preferences.Key<Long> expireAtKey = PreferencesKeys.longKey("expire_at");
    public static final Preferences.Key<String> subscriptionStatusKey = PreferencesKeys.stringKey("subscription_status");
    public static final Preferences.Key<String> subscriptionMessageKey = PreferencesKeys.stringKey("subscription_message");
    public static final Preferences.Key<String> accessKey = PreferencesKeys.stringKey("access_key");
    public static final Preferences.Key<String> userEmailKey = PreferencesKeys.stringKey("user_email");
    public static final Preferences.Key<String> favoriteServersKey = PreferencesKeys.stringKey("favorite_servers");
    public static final Preferences.Key<String> supportMessagesKey = PreferencesKeys.stringKey("support_messages");
    /**
     * Offset kept as a Long, separate from the support_messages string.
     */
    public static final Preferences.Key<Long> supportUpdateOffsetKey = PreferencesKeys.longKey("support_update_offset");
    public static final Preferences.Key<Long> lastFetchAtKey = PreferencesKeys.longKey("last_fetch_at");

    static {
        // Key is created but not kept.
        PreferencesKeys.stringKey("auto_select");
    }

    public static final Preferences.Key<String> bypassRuKey = PreferencesKeys.stringKey("bypass_ru");
    public static final Preferences.Key<String> bypassDomainsKey = PreferencesKeys.stringKey("bypass_domains");
    public static final Preferences.Key<String> bypassIpsKey = PreferencesKeys.stringKey("bypass_ips");
    public static final Preferences.Key<String> bypassAppsKey = PreferencesKeys.stringKey("bypass_apps");
    public static final Preferences.Key<String> pingMethodKey = PreferencesKeys.stringKey("ping_method");
    public static final Preferences.Key<String> pingTargetKey = PreferencesKeys.stringKey("ping_target");
    public static final Preferences.Key<String> sortByPingKey = PreferencesKeys.stringKey("sort_by_ping");
    public static final Preferences.Key<Long> geoipLastRefreshKey = PreferencesKeys.longKey("geoip_last_refresh");
    /**
     * The colour is a Long here, not an Int, so readers must use this key's type.
     */
    public static final Preferences.Key<Long> accentColorKey = PreferencesKeys.longKey("accent_color");

    /**
     * Used by putString to reach the DataStore after construction.
     */
    public final Context appContext;
    /**
     * Each slotNFlow wraps the DataStore data with SlotFlow variant N. The field order differs
     * from the variant order.
     */
    public final SlotFlow slot9Flow;
    public final SlotFlow slot18Flow;
    public final SlotFlow slot19Flow;
    public final SlotFlow slot20Flow;
    public final SlotFlow slot21Flow;
    public final SlotFlow slot22Flow;
    public final SlotFlow slot23Flow;
    public final SlotFlow slot24Flow;
    public final SlotFlow slot0Flow;
    public final SlotFlow slot1Flow;
    public final SlotFlow slot2Flow;
    public final SlotFlow slot3Flow;
    public final SlotFlow slot4Flow;
    public final SlotFlow slot5Flow;
    public final SlotFlow slot6Flow;
    public final SlotFlow slot7Flow;
    public final SlotFlow slot8Flow;
    public final SlotFlow slot10Flow;
    public final SlotFlow slot11Flow;
    public final SlotFlow slot12Flow;
    public final SlotFlow slot13Flow;
    public final SlotFlow slot14Flow;
    public final SlotFlow slot15Flow;
    public final SlotFlow slot16Flow;
    public final SlotFlow slot17Flow;

    /**
     * Building the flows reads nothing. SlotFlow only calls the upstream collect when it is itself
     * collected, so all reads happen at collection time.
     */
    public AppPreferences(Context context) {
        this.appContext = context;
        // Slot 9 is built first. Its SlotFlow maps to collector index 1, not 11.
        final SlotFlow flow9 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 9);
        this.slot9Flow = flow9;
        final SlotFlow flow18 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 18);
        this.slot18Flow = flow18;
        final SlotFlow flow19 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 19);
        this.slot19Flow = flow19;
        final SlotFlow flow20 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 20);
        this.slot20Flow = flow20;
        final SlotFlow flow21 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 21);
        this.slot21Flow = flow21;
        final SlotFlow flow22 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 22);
        this.slot22Flow = flow22;
        // Data flow requested without being kept.
        SettingsStore.getDataStore2(context).getData();
        final SlotFlow flow23 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 23);
        this.slot23Flow = flow23;
        final SlotFlow flow24 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 24);
        this.slot24Flow = flow24;
        final SlotFlow flow0 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 0);
        this.slot0Flow = flow0;
        final SlotFlow flow1 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 1);
        this.slot1Flow = flow1;
        final SlotFlow flow2 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 2);
        this.slot2Flow = flow2;
        final SlotFlow flow3 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 3);
        this.slot3Flow = flow3;
        final SlotFlow flow4 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 4);
        this.slot4Flow = flow4;
        final SlotFlow flow5 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 5);
        this.slot5Flow = flow5;
        SettingsStore.getDataStore2(context).getData();
        final SlotFlow flow6 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 6);
        this.slot6Flow = flow6;
        final SlotFlow flow7 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 7);
        this.slot7Flow = flow7;
        final SlotFlow flow8 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 8);
        this.slot8Flow = flow8;
        final SlotFlow flow10 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 10);
        this.slot10Flow = flow10;
        SettingsStore.getDataStore2(context).getData();
        final SlotFlow flow11 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 11);
        this.slot11Flow = flow11;
        final SlotFlow flow12 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 12);
        this.slot12Flow = flow12;
        final SlotFlow flow13 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 13);
        this.slot13Flow = flow13;
        final SlotFlow flow14 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 14);
        this.slot14Flow = flow14;
        final SlotFlow flow15 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 15);
        this.slot15Flow = flow15;
        final SlotFlow flow16 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 16);
        this.slot16Flow = flow16;
        final SlotFlow flow17 = new SlotFlow(SettingsStore.getDataStore2(context).getData(), 17);
        this.slot17Flow = flow17;
        SettingsStore.getDataStore2(context).getData();
    }

    /**
     * Writes through PreferencesKt.edit with a SetStringPrefLambda built from key and null.
     * Returns COROUTINE_SUSPENDED while the edit is pending, otherwise Unit.
     */
    public final Object putString(String key, ContinuationImpl continuation) {
        Object edit = PreferencesKt.edit(SettingsStore.getDataStore2(appContext), new SetStringPrefLambda(key, null), continuation);
        // The suspension marker must pass back unchanged so the caller waits for the write to
        // finish.
        return edit == CoroutineSingletons.COROUTINE_SUSPENDED ? edit : Unit.INSTANCE;
    }
}
