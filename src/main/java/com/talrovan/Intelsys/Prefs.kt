/*
 * Wraps one private SharedPreferences file as typed properties. Each getter reads a key with a
 * default, and each setter writes it with apply. prefs and settingsPrefs open the same file name,
 * so they share one store. The uuid is created on its first read and then kept.
 */
package com.talrovan.Intelsys

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.UUID

class Prefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    val settingsPrefs: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object{
        const val PREFERENCES_NAME = "MYPREFS"
        private val TAG = Prefs::class.java.simpleName
        private const val KEY_SHOW_PLACES = "pref_key_show_places"
        private const val KEY_SHOW_REMOVED = "pref_key_show_removed"
        private const val KEY_ALWAYS_LABELS = "pref_key_always_show_labels"
        private const val KEY_LAST_PASSWORD = "key_password"
        private const val KEY_LAST_USERNAME = "key_user"
        private const val KEY_FCM_SENT = "fcm_sent"
        private const val KEY_UUID = "uuid"
        private const val KEY_NOTIFS_RECEIVE_PUSH = "pref_receive_via_cloud"
        private const val KEY_LAST_FENCE_RADIUS = "pref_last_fence_radius"
        private const val KEY_MAP_TYPE = "map_type"
        private const val KEY_AUTO_REFRESH = "pref_key_auto_refresh"
        private const val KEY_FUEL_REPORT_EVENT_TIME = "pref_fuel_report_event_time"


        const val historyLegacy = false


        private const val showPlacesDefault = true
        private const val showRemovedDefault = false
        private const val alwaysLabelsDefault = false
        private const val fuelReportEventTimeDefault = "end"
        private const val autoRefreshDefault = false
    }

    var lastUsername: String?
    get() {
        return prefs.getString(KEY_LAST_USERNAME, null)
    }
    set(value) {
        prefs.edit().putString(KEY_LAST_USERNAME, value).apply()
    }

    var lastPassword: String?
    get() {
        return prefs.getString(KEY_LAST_PASSWORD, null)
    }
    set(value) {
        prefs.edit().putString(KEY_LAST_PASSWORD, value).apply()
    }

    /**
     * Null is stored as -1. On read, any value that is not above zero counts as unset, so a stored
     * 0 also comes back as null.
     */
    var mapType: Int?
    get() {
        val value = prefs.getInt(KEY_MAP_TYPE, -1)
        return if (value > 0) { value } else null
    }
    set(value) {
        prefs.edit().putInt(KEY_MAP_TYPE, value ?: -1).apply()
    }

    var autoRefresh: Boolean
    get() {
        return prefs.getBoolean(KEY_AUTO_REFRESH, autoRefreshDefault)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_AUTO_REFRESH, value).apply()
    }

    var showPlaces: Boolean
    get() {
        return prefs.getBoolean(KEY_SHOW_PLACES, showPlacesDefault)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_SHOW_PLACES, value).apply()
    }

    var showRemoved: Boolean
    get() {
        return prefs.getBoolean(KEY_SHOW_REMOVED, showRemovedDefault)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_SHOW_REMOVED, value).apply()
    }

    var showLabelsAlways: Boolean
    get() {
        return prefs.getBoolean(KEY_ALWAYS_LABELS, alwaysLabelsDefault)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_ALWAYS_LABELS, value).apply()
    }

    var fcmTokenSent: Boolean
    get() {
        return prefs.getBoolean(KEY_FCM_SENT, false)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_FCM_SENT, value).apply()
    }

    /**
     * When the key is missing or holds null, a random UUID is created and stored, then read back.
     * apply updates the in-memory map at once, so the read that follows sees the new value and the
     * !! holds. The setter is private, so only createNewUUID writes this key.
     */
    var uuid: String
    get() {
        if (!prefs.contains(KEY_UUID) || prefs.getString(KEY_UUID, null) == null) {
            createNewUUID()
        }
        return prefs.getString(KEY_UUID, null)!!
    }
    private set(value) {
        prefs.edit().putString(KEY_UUID, value).apply()
    }

    /**
     * The value is persisted by assigning through the private uuid setter. The uuid getter ignores
     * the returned string and reads the stored value again.
     */
    private fun createNewUUID(): String {
        Log.w(TAG, "generating new uuid")
        val value = UUID.randomUUID().toString()
        uuid = value
        return value
    }

    /**
     * Defaults to true when never set.
     */
    var isNotificationsEnabled: Boolean
    get() {
        return prefs.getBoolean(KEY_NOTIFS_RECEIVE_PUSH, true)
    }
    set(value) {
        prefs.edit().putBoolean(KEY_NOTIFS_RECEIVE_PUSH, value).apply()
    }

    /**
     * Uses the same encoding as mapType: null is saved as -1, and a stored value of zero or less
     * reads back as null.
     */
    var lastFenceRadius: Int?
    get() {
        val value = prefs.getInt(KEY_LAST_FENCE_RADIUS, -1)
        return if (value > 0) { value } else null
    }
    set(value) {
        prefs.edit().putInt(KEY_LAST_FENCE_RADIUS, value ?: -1).apply()
    }

    /**
     * Reads through settingsPrefs, which opens the same file as prefs. The !! relies on the
     * non-null default being returned when the key is absent.
     */
    var fuelReportEventTime: String
    get() {
        return settingsPrefs.getString(KEY_FUEL_REPORT_EVENT_TIME, fuelReportEventTimeDefault)!!
    }
    set(value) {
        settingsPrefs.edit().putString(KEY_FUEL_REPORT_EVENT_TIME, value).apply()
    }
}
