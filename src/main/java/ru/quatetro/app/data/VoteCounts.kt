package ru.quatetro.app.data

/**
 * A track's vote totals on the station's server: all installs' likes and dislikes.
 */
data class VoteCounts(val likes: Int, val dislikes: Int)
