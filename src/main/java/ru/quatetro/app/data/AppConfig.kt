package ru.quatetro.app.data

/**
 * Parsing never leaves streams empty; it falls back to the built-in map.
 */
data class AppConfig(
    // Ключи: "128", "32mp3", "32aac" — соответствуют config_stream_url.json
    val streams: Map<String, String>,
    val archiveBaseUrl: String
)
