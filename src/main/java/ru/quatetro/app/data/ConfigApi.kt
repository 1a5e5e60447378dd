/*
 * Fetches the stream configuration on the IO dispatcher, caching each successful body in
 * SharedPreferences. On an Exception it parses the last cached body, and with no cache it builds
 * the defaults. parseConfig catches its own exceptions and returns the defaults, so even a broken
 * cached document yields a usable AppConfig.
 */
package ru.quatetro.app.data

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.Request

object ConfigApi {

    private const val CONFIG_URL = "https://radio.example/api/config_stream_url.json"
    private const val PREF_KEY = "cached_config"

    suspend fun load(context: Context): AppConfig = withContext(Dispatchers.IO) {
        return@withContext try {
            // A new OkHttpClient is built on every call, so no connection pool is shared between
            // loads.
            val client = OkHttpClient()
            val request = Request.Builder().url(CONFIG_URL).build()
            val response = client.newCall(request).execute()
            // An error status goes to the fallback below and leaves the cache alone. A successful
            // raw body is cached before parsing, so the next fallback gets the last text received.
            if (!response.isSuccessful) response.use { throw IOException("HTTP ${it.code}") }
            val jsonStr = response.body!!.string()

            // Сохраним последний загруженный конфиг для случая падения сети
            context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_KEY, jsonStr)
                .apply()

            parseConfig(jsonStr)

        } catch (e: Exception) {
            e.printStackTrace()

            val last = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString(PREF_KEY, null)

            if (last != null) parseConfig(last)
            else defaultConfig()
        }
    }

    private fun parseConfig(jsonStr: String): AppConfig = try {
        val json = JSONObject(jsonStr)

        val streamsJson = json.optJSONObject("streams")
        val streams = mutableMapOf<String, String>()
        // Every key is copied, known or not, with its value read through optString, which turns
        // numbers and other values into their text form.
        streamsJson?.keys()?.forEach { key ->
            streams[key] = streamsJson.optString(key, "")
        }

        // A missing or empty streams object gives the whole default map, not a merge with it, and
        // an empty archiveBaseUrl is replaced just like a missing one.
        AppConfig(
            streams = streams.ifEmpty { defaultConfig().streams },
            archiveBaseUrl = json.optString(
                "archiveBaseUrl",
                "https://radio.example/archive/"
            ).ifEmpty { "https://radio.example/archive/" }
        )

    } catch (_: Exception) {
        defaultConfig()
    }

    private fun defaultConfig() = AppConfig(
        streams = mapOf(
            "128" to "https://myradio24.org/55699",
            "32mp3" to "https://stream32.radio.example/stream/1/",
            "32aac" to "https://myradio24.org/55699_32"
        ),
        archiveBaseUrl = "https://radio.example/archive/"
    )
}
