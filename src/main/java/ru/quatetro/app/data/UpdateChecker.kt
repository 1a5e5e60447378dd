/*
 * Fetches a remote JSON file and offers a newer build, keeping snooze and mute choices in its own
 * SharedPreferences file. init must run before any other call, since every other call uses prefs.
 * checkForUpdate returns an UpdateInfo only when the fetched versionCode exceeds
 * BuildConfig.VERSION_CODE and that version is not muted or dismissed within ten days.
 */
package ru.quatetro.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.quatetro.app.BuildConfig

object UpdateChecker {

    private const val VERSION_URL = "https://quatetro.ru/application_android/version.json"

    // Сколько времени не показываем окно после откладывания (10 дней)
    private val SNOOZE_MS = TimeUnit.DAYS.toMillis(10)

    private const val PREFS = "update_prefs"
    private const val KEY_DISMISSED_AT   = "dismissed_at"
    private const val KEY_DISMISSED_CODE = "dismissed_code"
    private const val KEY_DISMISS_COUNT  = "dismiss_count"
    private const val KEY_MUTED_CODE     = "muted_code"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Runs the blocking OkHttp call on the IO dispatcher. A non-2xx response, an empty body, a
     * missing JSON key or a network failure all yield null.
     */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(VERSION_URL).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string() ?: return@withContext null)
                val info = UpdateInfo(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    apkUrl      = json.getString("apkUrl"),
                    rustoreUrl  = json.getString("rustoreUrl"),
                )
                // Версии не новее текущей не предлагаем
                if (info.versionCode <= BuildConfig.VERSION_CODE) return@withContext null
                // Snooze state is only consulted after the version check, so it matters only for
                // newer builds.
                if (isSnoozed(info.versionCode)) return@withContext null
                info
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Откладывает уведомление об этой версии */
    fun dismiss(versionCode: Int) {
        // Replaces any earlier snooze record. For example, dismissing version 12 after version 11
        // stores a count of 1, because dismissCount(12) returns 0 while the stored code is still
        // 11.
        prefs.edit()
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .putInt(KEY_DISMISSED_CODE, versionCode)
            .putInt(KEY_DISMISS_COUNT, dismissCount(versionCode) + 1)
            .apply()
    }

    /** Сколько раз уже откладывали эту версию */
    fun dismissCount(versionCode: Int): Int {
        // Only one version's count is kept, so every other version reads as 0.
        if (prefs.getInt(KEY_DISMISSED_CODE, -1) != versionCode) return 0
        return prefs.getInt(KEY_DISMISS_COUNT, 0)
    }

    /** Отключает уведомления об этой версии навсегда */
    fun muteForever(versionCode: Int) {
        prefs.edit()
            .putInt(KEY_MUTED_CODE, versionCode)
            .apply()
    }

    /**
     * Only one muted code is stored, so each muteForever call replaces the previous one.
     */
    private fun isSnoozed(versionCode: Int): Boolean {
        // Уведомления для этой версии отключены навсегда
        if (prefs.getInt(KEY_MUTED_CODE, -1) == versionCode) return true

        // Эту же версию недавно отложили
        if (prefs.getInt(KEY_DISMISSED_CODE, -1) == versionCode) {
            val dismissedAt = prefs.getLong(KEY_DISMISSED_AT, 0L)
            // Example: with the ten-day SNOOZE_MS, a check nine days after dismiss returns true,
            // and one ten days or more later returns false.
            if (System.currentTimeMillis() - dismissedAt < SNOOZE_MS) return true
        }

        return false
    }
}
