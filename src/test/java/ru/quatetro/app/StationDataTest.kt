/*
 * Calls the data layer directly, without any UI, against answers put into Station. It checks how
 * RadioApi parses the playlist and track info, how ConfigApi falls back field by field, and how
 * UpdateChecker snoozes and mutes versions. clean resets Station and waits on awaitUp before each
 * test, and each test runs its suspend calls inside runBlocking.
 */
package ru.quatetro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.quatetro.app.NetworkJobsTest.Companion.CONFIG
import ru.quatetro.app.NetworkJobsTest.Companion.INFO
import ru.quatetro.app.NetworkJobsTest.Companion.LISTENERS
import ru.quatetro.app.NetworkJobsTest.Companion.PLAYLIST
import ru.quatetro.app.NetworkJobsTest.Companion.VERSION
import ru.quatetro.app.data.ConfigApi
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.data.RecentTrack
import ru.quatetro.app.data.UpdateChecker

/** The rules the network jobs rest on: parsing, fallbacks, the update snooze. */
@RunWith(AndroidJUnit4::class)
class StationDataTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun clean() {
        Station.clear()
        Station.awaitUp()
    }

    @Test
    fun playlistSkipsStationMarkerAndTotalsPerAuthor() = runBlocking {
        Station.put(PLAYLIST, """<playlist>
            <track><data>2026-12-16 10:00:00</data><atauthor>Лем – Солярис</atauthor><time>50:00</time></track>
            <track><data>2026-12-16 10:50:00</data><atauthor>РАДИО ФАНТАСТИКИ – Джингл</atauthor><time>00:30</time></track>
            <track><data>2026-12-16 11:00:00</data><atauthor>Азимов – Я, робот</atauthor><time>03:25</time></track>
            <track><data>2026-12-16 12:00:00</data><atauthor>Лем – Солярис</atauthor><time>10:05</time></track>
            </playlist>""")
        // The station marker entry is dropped, and the two Лем entries merge into one. Their times
        // add up (50:00 + 10:05 = 60:05, shown as 1ч:00:05), and the merged entry keeps the later
        // 12:00:00. The date part of the timestamp is cut off.
        assertEquals(
            listOf(
                RecentTrack("11:00:00", "Азимов – Я, робот", "03:25"),
                RecentTrack("12:00:00", "Лем – Солярис", "1ч:00:05"),
            ),
            RadioApi.fetchRecentTracks()
        )
    }

    @Test
    fun trackInfoStripsHtmlAndFallsBackForListenersTotal() = runBlocking {
        Station.put(INFO, """{"title":"","artist":"","lyric":"<p>Строка</p><br/>вторая&nbsp;строка &amp;nbsp;",
            "info":"<b>Инфо</b> &quot;x&quot;","viewers":{"current":"4"}}""")
        Station.put(LISTENERS, "{\"all_sources_ok\":false,\"listeners\":5}")
        val info = RadioApi.fetchTrackInfo()!!
        // Empty title and artist are replaced by fixed fallback texts.
        assertEquals("Прямой эфир", info.title)
        assertEquals("Интернет-станция", info.artist)
        // <br/> becomes a newline, other tags are dropped, and &nbsp; becomes a space. &amp; is
        // decoded once only, so &amp;nbsp; ends as a literal &nbsp;.
        assertEquals("Строка\nвторая строка &nbsp;", info.lyric)
        assertEquals("Инфо \"x\"", info.info)
        // With all_sources_ok false, the listeners answer is ignored and viewers.current is used,
        // flagged as not from PHP.
        assertEquals("4" to false, info.viewers to info.viewersFromPhp)

        // A non-JSON line before the object is skipped, and the count of 9 is taken.
        Station.put(LISTENERS, "notice: cached\n{\"all_sources_ok\":true,\"listeners\":9}")
        RadioApi.fetchTrackInfo()!!.let { assertEquals("9" to true, it.viewers to it.viewersFromPhp) }

        Station.put(LISTENERS, "{\"all_sources_ok\":true,\"listeners\":0}")
        // A count of 0 is not used even when all sources are ok, so the track info value of 4
        // returns.
        RadioApi.fetchTrackInfo()!!.let { assertEquals("4" to false, it.viewers to it.viewersFromPhp) }
    }

    @Test
    fun configFallsBackPerField() = runBlocking {
        Station.put(CONFIG, """{"streams":{"128":"https://a.example/1"},"archiveBaseUrl":""}""")
        ConfigApi.load(context).let {
            assertEquals(mapOf("128" to "https://a.example/1"), it.streams)
            // An empty archiveBaseUrl is replaced by the default while the given streams are kept.
            assertEquals("https://radio.example/archive/", it.archiveBaseUrl)
        }
        Station.put(CONFIG, """{"streams":{},"archiveBaseUrl":"https://b.example/"}""")
        ConfigApi.load(context).let {
            // An empty streams map falls back to the three default streams, while the given
            // archive URL stays.
            assertEquals(setOf("128", "32mp3", "32aac"), it.streams.keys)
            assertEquals("https://b.example/", it.archiveBaseUrl)
        }
        Station.put(CONFIG, "not json")
        // An unparsable answer gives the defaults throughout.
        assertEquals("https://myradio24.org/55699", ConfigApi.load(context).streams["128"])
    }

    @Test
    fun updateIsSnoozedTenDaysAndMutedPerVersion() = runBlocking {
        UpdateChecker.init(context)
        Station.put(VERSION, version(13))
        assertEquals(13, UpdateChecker.checkForUpdate()!!.versionCode)

        UpdateChecker.dismiss(13)
        // A dismissal hides the version until the snooze passes. The count is kept per version
        // code.
        assertNull(UpdateChecker.checkForUpdate())
        assertEquals(1, UpdateChecker.dismissCount(13))
        assertEquals(0, UpdateChecker.dismissCount(14))

        // Setting the dismissal time to ten days and one millisecond ago puts it just past the
        // snooze, so the update is offered again.
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("dismissed_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10) - 1).commit()
        assertNotNull(UpdateChecker.checkForUpdate())

        UpdateChecker.muteForever(13)
        assertNull(UpdateChecker.checkForUpdate())
        Station.put(VERSION, version(14))
        // Muting covers only version 13; 14 is offered.
        assertNotNull(UpdateChecker.checkForUpdate())
        Station.put(VERSION, version(12))
        // 12 is not offered.
        assertNull(UpdateChecker.checkForUpdate())
        Station.put(VERSION, """{"versionCode":15}""")
        // An answer with only versionCode is not offered.
        assertNull(UpdateChecker.checkForUpdate())
    }

    private fun version(code: Int) =
        """{"versionCode":$code,"versionName":"1.$code","apkUrl":"https://quatetro.ru/a.apk","rustoreUrl":"https://rustore.example/app"}"""
}
