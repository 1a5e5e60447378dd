/*
 * Runs once at process start: registers the playback notification channel at low importance and
 * activates AppMetrica with automatic activity tracking, before any activity opens.
 */
package ru.quatetro.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class QuateTroApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        initAppMetrica()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_description)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun initAppMetrica() {
        val config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .withSessionTimeout(120)
            .withLogs()
            .build()
        AppMetrica.activate(this, config)
        AppMetrica.enableActivityAutoTracking(this)
    }

    companion object {
        /**
         * Public so code outside this class can post to the same channel; the system keys a
         * created channel by this id, so changing it creates a new channel.
         */
        const val CHANNEL_ID = "fantasy_radio_playback"
    }
}
