/*
 * Drives playback from the screens through the app's MediaController into RadioService's player.
 * Each test checks both the player inside the service (servicePlayer) and the view model's state.
 * Setup registers a pass-through MP3 decoder and serves a config that points both live qualities
 * at the station server, along with a now-playing track. Tests that need audio serve silent files
 * made by mp3(). startApp returns only after the controller has connected and both the config and
 * the track have loaded, so the taps act on a ready app. Analytics events are checked through the
 * log tag they are written under.
 */
package ru.quatetro.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.quatetro.app.NetworkJobsTest.Companion.CONFIG
import ru.quatetro.app.NetworkJobsTest.Companion.INFO
import ru.quatetro.app.NetworkJobsTest.Companion.SCHEDULE
import ru.quatetro.app.NetworkJobsTest.Companion.SCHEDULE_XML
import ru.quatetro.app.data.RadioApi

/** Playback from the app's screens through MediaController → RadioService (ExoPlayer). */
@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    /**
     * This is an empty rule because launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Destroying the service after each test keeps its session out of the next one.
     */
    @After fun tearDown() = closeApp()

    /**
     * clear has to run before the puts, or it would delete them.
     */
    @Before fun setUp() {
        Station.clear()
        registerMp3Decoder()
        // Both qualities point at paths whose MP3 files each test puts, or leaves missing.
        Station.put(CONFIG, """{"streams":{"128":"$LIVE","32aac":"$LIVE32"}}""")
        Station.put(INFO, """{"title":"Солярис","artist":"Станислав Лем"}""")
    }

    private fun startApp(): RadioViewModel {
        val vm = launchApp().viewModel()
        compose.awaitController(vm)
        // Both must hold: the config has replaced the stream list, and the info file's title has
        // reached trackInfo.
        compose.await { RadioApi.streams[0].url == LIVE && vm.trackInfo.value.title == "Солярис" }
        return vm
    }

    @Test
    fun liveStartsStopsAndSwitchesQuality() {
        // mp3(20) holds 20 × 44100 / 1152 = 765 whole frames of 418 bytes, which is 319,770 bytes,
        // about 20 s of silence.
        Station.put(LIVE, mp3(20))
        Station.put(LIVE32, mp3(20))
        val vm = startApp()
        // roundButton is the 86 dp play button, found by its width.
        compose.roundButton().performClick()
        compose.await { servicePlayer().isPlaying && vm.isPlaying.value }
        assertEquals("live", vm.currentMode.value)
        // The request log must show a 200 on the live path with the app's user agent after the
        // "|".
        assertTrue(Station.requests().any { it.startsWith("200 myradio24.org /55699 | QuateTro/AndroidApp") })

        // a new track on air reaches the media session's metadata
        Station.put(INFO, """{"title":"Непобедимый","artist":"Станислав Лем"}""")
        // Ten seconds of looper time let the now-playing refresh fetch the new info, which must
        // reach the service's media metadata.
        compose.advance(Duration.ofSeconds(10))
        compose.await { servicePlayer().mediaMetadata.title == "Непобедимый" }

        // The picker shows the current quality with "▾". Choosing AAC must move the player to
        // LIVE32 and keep it playing.
        compose.onNodeWithText("128 кб/с MP3  ▾").performClick()
        compose.waitForText("32 кб/с AAC").performClick()
        compose.await { servicePlayer().currentMediaItem?.localConfiguration?.uri.toString() == LIVE32 && servicePlayer().isPlaying }

        // A second tap stops live: the player is emptied, isPlaying goes false and currentMode
        // returns to null.
        compose.roundButton().performClick()
        compose.await { servicePlayer().mediaItemCount == 0 && !vm.isPlaying.value }
        assertEquals(null, vm.currentMode.value)
        // Only the event name before the first space is kept from each log message.
        val events = ShadowLog.getLogsForTag("AppMetrica").map { it.msg.substringBefore(' ') }
        assertTrue(events.containsAll(listOf("stream_started", "quality_changed", "stream_stopped")))
    }

    @Test
    fun archivePlaysSeeksChangesSpeedPausesAndYieldsToLive() {
        Station.put(SCHEDULE, SCHEDULE_XML)
        // mp3(60) gives 2,296 frames, just under 60 s, which is why the duration check below waits
        // for more than 50 s.
        Station.put("https://station.example/arhiv/01-Station_archive.mp3", mp3(60))
        val vm = startApp()
        compose.waitForText("ЗАПИСЬ").performClick()
        compose.await { vm.archiveTitles.value.size == 8 }
        compose.onNodeWithText(RadioApi.archiveSlots[0].label).performClick()
        compose.waitForText("Запись 1").assertIsDisplayed()
        compose.await { servicePlayer().isPlaying }
        // Each pass moves the looper 300 ms so the position and duration updates come through.
        compose.await { compose.advance(Duration.ofMillis(300)); vm.archiveDuration.value > 50_000 }

        // a tap on the middle of the progress bar (28 dp tall, 8 dp above the time) seeks to half
        val time = compose.waitForText(" / ", substring = true).fetchSemanticsNode()
        // The bar is 28 dp tall and ends 8 dp above the time text, so its middle is 8 + 14 = 22 dp
        // above the text's top. A click there at half the width must seek to about 30 s, and the
        // check allows 25 to 40 s.
        val y = time.boundsInRoot.top - with(time.layoutInfo.density) { 22.dp.toPx() }
        compose.onRoot().performTouchInput { click(Offset(width / 2f, y)) }
        compose.await { servicePlayer().currentPosition in 25_000L..40_000L }

        // The speed control is the one node with SetProgress; onNode fails if there is none or
        // there are several.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.await { servicePlayer().playbackParameters.speed == 1.5f }

        // In archive mode the round button pauses instead of stopping: playWhenReady goes false
        // and "archive_paused" is logged. A second tap resumes.
        compose.roundButton().performClick()
        compose.await { !servicePlayer().playWhenReady }
        assertTrue("archive_paused" in ShadowLog.getLogsForTag("AppMetrica").map { it.msg })
        compose.roundButton().performClick()
        compose.await { servicePlayer().playWhenReady }

        // The last slot's label showing means the full list is back.
        compose.onNodeWithText("← Все записи").performClick()
        compose.waitForText(RadioApi.archiveSlots[7].label).assertIsDisplayed()

        // After switching to the ЭФИР tab, a tap on the round button must leave the player empty
        // and currentMode null.
        compose.onNodeWithText("ЭФИР").performClick()
        compose.roundButton().performClick()
        compose.await { servicePlayer().mediaItemCount == 0 && vm.currentMode.value == null }
    }

    @Test
    fun sleepTimerCountsDownAndStopsPlayback() {
        Station.put(LIVE, mp3(20))
        val vm = startApp()
        compose.roundButton().performClick()
        compose.await { servicePlayer().isPlaying }

        compose.onNodeWithText("≡").performClick()
        compose.onNodeWithText("Настройки").performClick()
        // The label "С О Н" appears, and one second later "29:59", which shows a 30-minute
        // countdown.
        compose.onNodeWithText("Запустить таймер").performClick()
        compose.waitForText("С О Н").assertIsDisplayed()
        compose.advance(Duration.ofSeconds(1))
        compose.waitForText("29:59").assertIsDisplayed()

        // Each pass moves the clock 60 s, so about 30 passes use up the timer. Playback must then
        // stop and the timer label disappear.
        compose.await { compose.advance(Duration.ofSeconds(60)); servicePlayer().mediaItemCount == 0 && !vm.isPlaying.value }
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("С О Н")).fetchSemanticsNodes().size)
    }

    @Test
    fun serviceRetriesAfterErrorNotifiesInAppChannelAndStopsWhenTaskRemovedWhilePaused() {
        // No live file has been put, so the first request is answered with a 404.
        startApp()
        compose.roundButton().performClick()
        compose.await { Station.requests().any { it.startsWith("404 myradio24.org /55699 ") } }

        // Once the file exists, the service must retry on its own; each pass advances 1 s so any
        // retry delay can come due.
        Station.put(LIVE, mp3(20))
        compose.await { compose.advance(Duration.ofSeconds(1)); servicePlayer().isPlaying }
        assertTrue(Station.requests().any { it.startsWith("200 myradio24.org /55699 ") })

        // While playing, the service shows its foreground notification on the app's own channel.
        compose.await { shadowOf(radioService).lastForegroundNotification != null }
        assertEquals(QuateTroApp.CHANNEL_ID, shadowOf(radioService).lastForegroundNotification.channelId)

        // Removing the task while the player plays must not stop the service; once the player is
        // paused, the same call must make it stop itself.
        radioService.onTaskRemoved(null)
        assertFalse(shadowOf(radioService).isStoppedBySelf)
        servicePlayer().pause()
        radioService.onTaskRemoved(null)
        assertTrue(shadowOf(radioService).isStoppedBySelf)

        // onDestroy must release every session the service holds.
        radioService.onDestroy()
        assertTrue(radioService.sessions.isEmpty())
    }

    companion object {
        const val LIVE = "https://myradio24.org/55699"
        const val LIVE32 = "https://myradio24.org/55699_32"
    }
}
