/*
 * Holds one archive slot: a display label and its URL.
 */
package ru.quatetro.app.data

data class ArchiveSlot(val label: String, val url: String)
