/*
 * Pairs a display label with the stream URL it stands for.
 */
package ru.quatetro.app.data

data class StreamQuality(val label: String, val url: String)
