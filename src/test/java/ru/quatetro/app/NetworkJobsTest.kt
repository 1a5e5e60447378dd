/*
 * Runs each network-backed feature of the app end to end against the station server that serves
 * Station's data folder: stream config with its cache and defaults, now playing, votes, heartbeat,
 * recently played, archive list and update banner. Each test first writes what the server should
 * serve with Station.put, then launches the app through launchApp. It then waits with await or
 * waitForText until the screen or the view model shows the result. @Before empties the folder and
 * @After closes the app, so no files and no late answers carry over into the next test.
 */
package ru.quatetro.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import ru.quatetro.app.data.LikesStore
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.data.StreamQuality

/** The network jobs, each through the app as it is joined, against the station stand-in. */
@RunWith(AndroidJUnit4::class)
class NetworkJobsTest {
    /**
     * This is an empty rule because launchApp starts MainActivity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * closeApp destroys the activities and RadioService, so no media session stays in media3's
     * static registry.
     */
    @After fun tearDown() = closeApp()

    @Before fun clean() = Station.clear()

    @Test
    fun configReplacesStreamsThenCachedCopyThenDefaults() {
        // The config's "128" key is expected to become streams[0] and "32aac" to become
        // streams[1].
        Station.put(CONFIG, """{"streams":{"128":"https://myradio24.org/alt128","32aac":"https://myradio24.org/alt32"}}""")
        var app = launchApp()
        // RadioApi.streams is global and outlives a launch, so each step below resets or checks it
        // across relaunches.
        compose.await { RadioApi.streams[0].url == "https://myradio24.org/alt128" }
        assertEquals("https://myradio24.org/alt32", RadioApi.streams[1].url)
        app.close()

        // An error status with its error page keeps the cached copy.
        Station.file(CONFIG).delete()
        // Resetting to dummy URLs means the next await passes only if the app restores the
        // alternative URLs itself, here from its cached copy, because the config file is now gone
        // and the server answers with an error.
        RadioApi.streams = listOf(StreamQuality("a", "https://x/a"), StreamQuality("b", "https://x/b"))
        app = launchApp()
        compose.await { RadioApi.streams[0].url == "https://myradio24.org/alt128" }
        app.close()

        // With the config host down, every connection drops; the cached copy must still win.
        Station.down("radio.example")
        RadioApi.streams = listOf(StreamQuality("a", "https://x/a"), StreamQuality("b", "https://x/b"))
        app = launchApp()
        compose.await { RadioApi.streams[0].url == "https://myradio24.org/alt128" }
        app.close()

        // Clearing the "app_config" preferences removes the cached copy. With the host still down,
        // the app must then fall back to the default URLs checked below.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit()
        launchApp()
        compose.await { RadioApi.streams[0].url == "https://myradio24.org/55699" }
        assertEquals("https://myradio24.org/55699_32", RadioApi.streams[1].url)
    }

    @Test
    fun nowPlayingShowsTrackCoverAndListeners() {
        // The info gives a viewer count of "4" and the listeners endpoint gives 42. waitForText
        // matches whole texts, so only a "42" on screen passes, not the "4".
        Station.put(INFO, """{"title":"Солярис","artist":"Станислав Лем","pics":"solaris.png","viewers":{"current":"4"}}""")
        Station.put(LISTENERS, """{"all_sources_ok":true,"listeners":42}""")
        launchApp()
        compose.waitForText("Солярис").assertIsDisplayed()
        compose.waitForText("Станислав Лем").assertIsDisplayed()
        compose.waitForText("42").assertIsDisplayed()
        // The cover is checked only through the request log: the file named by "pics" must have
        // been fetched from the station host's pictures folder.
        compose.await { Station.requests().any { it.contains(" station.example /pictures/solaris.png ") } }
    }

    @Test
    fun failedFetchShowsNoConnection() {
        // Nothing has been put, so each station request gets an error answer.
        launchApp()
        compose.waitForText("Нет соединения").assertIsDisplayed()
    }

    @Test
    fun thumbsUpSendsVoteAndShowsAllInstallsCounts() {
        Station.put(INFO, """{"title":"Я, робот","artist":"Айзек Азимов"}""")
        // The vote key is the artist and the title joined by "|".
        val key = "Айзек Азимов|Я, робот"
        // Another install votes first, so the server's like count is 1 before the app votes.
        Station.api("vote.php", "install" to "other-install", "key" to key, "vote" to "1")
        val vm = launchApp().viewModel()
        compose.waitForText("Я, робот")
        compose.await { vm.serverLikes.value == 1 }

        // One tap must raise the count from 1 to 2, store +1 both in myVote and in LikesStore, log
        // a "liked" event under the analytics tag, and leave the server reporting 2 likes.
        compose.onNodeWithContentDescription("Нравится").performClick()
        compose.await { vm.serverLikes.value == 2 }
        compose.onNodeWithText("2").assertIsDisplayed()
        assertEquals(1, vm.myVote.value)
        assertEquals(1, LikesStore.getUserVote(key))
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg.startsWith("liked") })
        // The key is URL-encoded because it contains Cyrillic letters, spaces, a comma and "|".
        assertEquals(2, Station.api("votes.php?key=" + java.net.URLEncoder.encode(key, "UTF-8")).getInt("likes"))
    }

    @Test
    fun heartbeatStoresActiveListenerCount() {
        val vm = launchApp().viewModel()
        // Six seconds of looper time let the view model's delayed heartbeat come due.
        compose.advance(Duration.ofSeconds(6))
        compose.await { vm.activeListeners.value > 0 }
        // The expected count is whatever the server computes for its listeners endpoint, because
        // no file is put for that path.
        assertEquals(Station.api("all_listeners_radio.php").getInt("listeners"), vm.activeListeners.value)
    }

    @Test
    fun recentlyPlayedShowsAggregatedRowsWithVotes() {
        // Two plays of the same item last 40:00 and 25:30. They must show as one row with a total
        // of 1ч:05:30 (40:00 + 25:30 = 65:30) and the later start time, 19:00:00.
        Station.put(PLAYLIST, """<playlist>
            <track><data>2026-12-16 18:00:00</data><atauthor>Лем – Солярис</atauthor><time>40:00</time></track>
            <track><data>2026-12-16 19:00:00</data><atauthor>Лем – Солярис</atauthor><time>25:30</time></track>
            </playlist>""")
        // One like and one dislike under the artist|title key that matches the row's text split at
        // the dash must show as "+1/-1".
        Station.api("vote.php", "install" to "i1", "key" to "Лем|Солярис", "vote" to "1")
        Station.api("vote.php", "install" to "i2", "key" to "Лем|Солярис", "vote" to "-1")
        launchApp()
        // "≡" opens the menu, and "Прошло" opens the recently played list.
        compose.waitForText("≡").performClick()
        compose.waitForText("Прошло").performClick()
        compose.waitForText("+1/-1").assertIsDisplayed()
        compose.onNodeWithText("Лем – Солярис").assertIsDisplayed()
        compose.onNodeWithText("1ч:05:30").assertIsDisplayed()
        compose.onNodeWithText("19:00:00").assertIsDisplayed()
    }

    @Test
    fun archiveListShowsDateAndScheduleTitles() {
        Station.put(SCHEDULE, SCHEDULE_XML)
        val vm = launchApp().viewModel()
        // The archive list must show the schedule's date and the first slot's label, then fill
        // archiveTitles once the schedule is read.
        compose.waitForText("ЗАПИСЬ").performClick()
        compose.waitForText("14.12.2026").assertIsDisplayed()
        compose.onNodeWithText(RadioApi.archiveSlots[0].label).assertIsDisplayed()
        compose.await { vm.archiveTitles.value.size == 8 }
        // Only each slot's second TITLE is kept: "Запись 1" to "Запись 8", while t1 to t8 are
        // dropped.
        assertEquals((1..8).map { "Запись $it" }, vm.archiveTitles.value)
    }

    @Test
    fun newerVersionShowsUpdateBanner() {
        // The served version is expected to count as newer than the running app. The banner text
        // goes on past the version, so it is matched as a substring.
        Station.put(VERSION, """{"versionCode":13,"versionName":"1.3","apkUrl":"https://quatetro.ru/a.apk","rustoreUrl":"https://rustore.example/app"}""")
        launchApp()
        compose.waitForText("Вышла новая версия 1.3", substring = true).assertIsDisplayed()
    }

    /**
     * These are the URLs the app fetches; PlaybackTest imports them.
     */
    companion object {
        const val INFO = "https://station.example/infost.json"
        const val LISTENERS = "https://station.example/api/all_listeners_radio.php"
        const val PLAYLIST = "https://station.example/playlistjson.xml"
        const val SCHEDULE = "https://station.example/raspisanie.xml"
        const val CONFIG = "https://radio.example/api/config_stream_url.json"
        const val VERSION = "https://quatetro.ru/application_android/version.json"

        /** An archive schedule: its date, then a time and a title per slot (the titles are kept). */
        val SCHEDULE_XML = "<A><DATA>14.12.2026</DATA>" +
            (1..8).joinToString("") { "<S><TITLE>t$it</TITLE><TITLE>Запись $it</TITLE></S>" } + "</A>"
    }
}
