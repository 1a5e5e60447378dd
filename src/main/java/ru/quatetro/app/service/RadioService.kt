/*
 * Keeps an ExoPlayer in a background media session service and hands its single session to every
 * controller through onGetSession. onCreate builds the player with a custom HTTP user agent, adds
 * a listener that schedules a replay after any playback error, wraps the player in the session and
 * sets up the playback notification. onTaskRemoved stops the service when nothing is playing, and
 * onDestroy releases the session's player, then the session, and clears both fields.
 */
package ru.quatetro.app.service

import android.content.Intent
import android.os.Handler
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import ru.quatetro.app.QuateTroApp
import ru.quatetro.app.R

class RadioService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()

        // Источник данных с кастомным user-agent
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("QuateTro/AndroidApp")

        // DefaultDataSource.Factory sends http(s) URIs to the wrapped HTTP factory, so streams
        // carry the custom user agent, while it handles other URI schemes itself.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(
                DefaultDataSource.Factory(this, dataSourceFactory)
            )

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // При ошибке — ждём 3 сек и пробуем переподключиться
                        postDelayed { retryPlayback() }
                    }
                })
            }

        mediaSession = MediaSession.Builder(this, player!!).build()
        // Playback notifications go to the low-importance channel that QuateTroApp creates.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(QuateTroApp.CHANNEL_ID)
                .setChannelName(R.string.channel_name)
                .build()
        )
    }

    private fun postDelayed(action: () -> Unit) {
        // A new main-looper Handler on each call means the retry runs on the main thread, where
        // onCreate built the player.
        Handler(mainLooper).postDelayed({ action() }, 3000)
    }

    /**
     * The retry happens only when a media item is still loaded. prepare() brings the failed player
     * back from idle. A further error schedules another retry, so retries repeat for as long as
     * errors continue.
     */
    private fun retryPlayback() {
        player?.let { p ->
            if (p.mediaItemCount > 0) {
                p.prepare()
                p.play()
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * When the app is swiped away, playback keeps the service alive. The service stops only when
     * there is no player, play is not requested, or the playlist is empty.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = mediaSession?.player
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        player = null
        super.onDestroy()
    }
}
