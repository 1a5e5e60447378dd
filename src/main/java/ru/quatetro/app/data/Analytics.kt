/*
 * Wraps AppMetrica reporting, one method per user action, each sending a fixed event name and,
 * where the method takes arguments, a map of string attributes.
 */
package ru.quatetro.app.data

import io.appmetrica.analytics.AppMetrica

/**
 * Centralized AppMetrica analytics event tracking.
 */
object Analytics {

    fun streamStarted(quality: String) {
        AppMetrica.reportEvent("stream_started", mapOf("quality" to quality))
    }

    fun streamStopped() {
        AppMetrica.reportEvent("stream_stopped")
    }

    fun archiveStarted(slot: String) {
        AppMetrica.reportEvent("archive_started", mapOf("slot" to slot))
    }

    fun archivePaused() {
        AppMetrica.reportEvent("archive_paused")
    }

    /**
     * Title and artist go as two attributes of one event, and disliked sends the same pair under
     * its own name.
     */
    fun liked(title: String, artist: String) {
        AppMetrica.reportEvent("liked", mapOf("title" to title, "artist" to artist))
    }

    fun disliked(title: String, artist: String) {
        AppMetrica.reportEvent("disliked", mapOf("title" to title, "artist" to artist))
    }

    fun externalLinkClicked(url: String, type: String) {
        AppMetrica.reportEvent("external_link", mapOf("url" to url, "type" to type))
    }

    fun donateClicked() {
        AppMetrica.reportEvent("donate_clicked")
    }

    fun bookDetailViewed(title: String, artist: String) {
        AppMetrica.reportEvent("book_detail_viewed", mapOf("title" to title, "artist" to artist))
    }

    fun qualityChanged(quality: String) {
        AppMetrica.reportEvent("quality_changed", mapOf("quality" to quality))
    }

    /**
     * minutes is turned into text so that every attribute map here holds only strings; 30 is sent
     * as "30".
     */
    fun sleepTimerStarted(minutes: Int) {
        AppMetrica.reportEvent("sleep_timer_started", mapOf("minutes" to minutes.toString()))
    }
}
