/*
 * Wraps the default SharedPreferences as a process-wide singleton that stores upgrade-prompt,
 * pingback, keep-alive and guide-page state and caches device identifiers. Reads go through a
 * per-thread SharedPreferences handle. Writes go through one Editor created in the constructor and
 * end with apply, which updates memory at once and writes to disk asynchronously. getImei and
 * getAndroidId return the stored value unless it is missing or all zeros; only then do they query
 * the system and store what they find.
 */
package com.pelverex.musicsearch.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PrefsStore {

    private static volatile PrefsStore instance = null;
    private Context context;
    private TelephonyManager telephony;
    /**
     * The constructing thread gets its handle set explicitly; any other thread gets one lazily
     * through initialValue on its first get.
     */
    private final ThreadLocal<SharedPreferences> prefsThreadLocal = new ThreadLocal<SharedPreferences>() {
        @Override
        protected SharedPreferences initialValue() {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    };
    /**
     * This single editor is shared by every setter and by the id lookups, so all writes share its
     * pending changes.
     */
    private SharedPreferences.Editor editor;

    /**
     * private constructor
     */
    private PrefsStore(Context context) {
        this.context = context;
        prefsThreadLocal.set(PreferenceManager.getDefaultSharedPreferences(this.context));
        editor = prefsThreadLocal.get().edit();
        telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Double-checked locking on a volatile field gives one instance. The context from the first
     * call is kept for the life of the process, and contexts passed later are ignored.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    instance = new PrefsStore(context);
                }
            }
        }
        return instance;
    }

    public void setIgnoreUpgradeVersion(int lastIgnoreUpVersion) {
        editor.putInt("last_ignore_upgrade_version", lastIgnoreUpVersion);
        editor.apply();
    }


    /**
     * Returns -1 when no version has been stored yet.
     */
    public int getIgnoreUpgradeVersion() {
        return prefsThreadLocal.get().getInt("last_ignore_upgrade_version", -1);
    }

    public void setIgnoreUpgradeTime(long time) {
        editor.putLong("last_ignore_upgrade_time", time);
        editor.apply();
    }

    public long getIgnoreUpgradeTime() {
        // Returns -1 when no time has been stored yet.
        return prefsThreadLocal.get().getLong("last_ignore_upgrade_time", -1);
    }

    public void setLastSendPingbackTime(long time) {
        editor.putLong("last_sendpingback_time", time);
        editor.apply();
    }

    public long getLastSendPingbackTime() {
        // Returns 0 when no pingback has been sent yet, which reads as the epoch.
        return prefsThreadLocal.get().getLong("last_sendpingback_time", 0);
    }

    /**
     * The music sources a search asks for (the MusicInfo.SOURCE_TYPE_* values). Fixed value, not
     * read from preferences.
     */
    public String getSearchSources() {
        return "1|2|3|4|5|6";
    }

    public void setLastSavePingbackTime(long time) {
        editor.putLong("last_savepingback_time", time);
        editor.apply();
    }

    public long getLastSavePingbackTime() {
        return prefsThreadLocal.get().getLong("last_savepingback_time", 0);
    }


    public void setLastAliveTime(String aliveTime) {
        editor.putString("last_alive_time", aliveTime);
        editor.apply();
    }

    public String getLastAliveTime() {
        // Kept as a string; returns "0" when none has been stored.
        return prefsThreadLocal.get().getString("last_alive_time", "0");
    }

    public int getGuidePageShownVersion(){
        return prefsThreadLocal.get().getInt("guide_page_shown_version", 0);
    }

    public void setGuidePageShownVersion(int version) {
        editor.putInt("guide_page_shown_version", version);
        editor.apply();
    }

    /**
     * The stored value is tried first. If it is missing or all '0's, the order is: the telephony
     * device id; then the Android ID if that id is all zeros; if the device id is null, the Wi-Fi
     * MAC address, or the Android ID when no MAC is available. If any call throws, for example
     * SecurityException without phone-state permission, the last value assigned is stored and
     * returned. That value can be the "00000000" placeholder, which counts as all zeros, so the
     * lookup runs again on the next call.
     */
    public String getImei() {
        String imei = prefsThreadLocal.get().getString("imei", null);
        if (imei == null || isAllChars(imei, '0')) {
            imei = "00000000";
            try {
                imei = telephony.getDeviceId();
                if (imei != null) {
                    if (isAllChars(imei, '0')) {
                        imei = getAndroidId();
                    }
                } else {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                        imei = wifiInfo.getMacAddress();
                    } else {
                        imei = getAndroidId();
                    }
                }
            } catch (SecurityException e) {
                // do nothing
            } catch (Exception e) {
                // do nothing
            }
            editor.putString("imei", imei);
            editor.apply();
        }
        return imei;
    }

    /**
     * Returns true for null and empty strings as well, so callers treat those like all-zero ids.
     * Example: "000" with '0' gives true; "010" stops at index 1 and gives false.
     */
    public boolean isAllChars(String str, char c) {
        boolean b = true;
        if (str != null) {
            final int n = str.length();
            for (int i = 0; i < n; i++) {
                if (str.charAt(i) != c) {
                    b = false;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * The preference key is spelled "androi_id". Changing it would orphan values already stored.
     * If the Settings lookup throws, the "00000000" placeholder is stored. That placeholder, or a
     * null result, makes the next call query again.
     */
    public String getAndroidId() {
        String androidId = prefsThreadLocal.get().getString("androi_id", null);
        if (androidId == null || isAllChars(androidId, '0')) {
            androidId = "00000000";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putString("androi_id", androidId);
            editor.apply();
        }
        return androidId;
    }
}
