/*
 * Holds the time, author and duration of one track as strings.
 */
package ru.quatetro.app.data

data class RecentTrack(
    val time: String,
    val author: String,
    val duration: String
)
