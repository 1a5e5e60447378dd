/*
 * Keeps app-wide settings in a private SharedPreferences file. init must run once before
 * orientation is read or written, because prefs is a lateinit property.
 */
package ru.quatetro.app.data

import android.content.Context
import android.content.SharedPreferences

object SettingsStore {

    const val ORIENT_AUTO      = 0
    const val ORIENT_PORTRAIT  = 1
    const val ORIENT_LANDSCAPE = 2

    private const val PREFS = "fantasy_radio_settings"
    private lateinit var prefs: SharedPreferences

    val APP_VERSION: String = "Р.Ф. 1.2 (2026)"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Returns ORIENT_AUTO when nothing is stored yet. Writes use apply, so they are queued and not
     * awaited.
     */
    var orientation: Int
        get()       = prefs.getInt("orientation", ORIENT_AUTO)
        set(value)  = prefs.edit().putInt("orientation", value).apply()
}
