/*
 * Drives MainActivity under Robolectric through its secondary screens and dialogs, clicking
 * Compose nodes by their visible text and checking what the app does in response. setUp resets
 * Station, grants the notification permission and gives the INFO answer a full track record. Tests
 * that need other answers put them before launchApp. Effects outside the UI are read back from
 * Robolectric: opened links as ACTION_VIEW intents drained by openedUrls, analytics as lines
 * logged under the AppMetrica tag, and orientation as the activity's requestedOrientation.
 * tearDown closes the app after each test.
 */
package ru.quatetro.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import ru.quatetro.app.NetworkJobsTest.Companion.INFO
import ru.quatetro.app.NetworkJobsTest.Companion.PLAYLIST
import ru.quatetro.app.NetworkJobsTest.Companion.VERSION
import ru.quatetro.app.data.SettingsStore
import ru.quatetro.app.data.UpdateChecker

/** The screens and dialogs, driven from MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * The empty rule launches no activity itself, so each test starts MainActivity with launchApp
     * and the rule then finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        Station.clear()
        // Granted up front here. StartTest does not grant it, and it checks that the app asks for
        // it at launch.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The lyric holds a <br> that the details screen must show as a line break, and the two
        // link fields are the URLs its buttons open.
        Station.put(INFO, """{"title":"Пикник на обочине","artist":"Стругацкие","album":"Сборник",
            "lyric":"Зона.<br>Сталкер.","year":"1972","info":"Радиоспектакль","pics":"p.png",
            "link_buycd":"https://disk.example/book","link_web":"https://authors.example/s"}""")
    }

    /**
     * Each call drains the started intents until the first null, so a later call sees only links
     * opened since. The list is reversed so it reads in click order, as the assertions compare it.
     */
    private fun openedUrls(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString!! }.toList().reversed()

    /**
     * The AppMetrica class logs each event reported after activation under this tag, either as the
     * bare name or as the name followed by its params.
     */
    private fun analytics(): List<String> = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }

    @Test
    fun trackDetailsOpenLinksAndClose() {
        launchApp()
        // Tapping the current track title opens its details.
        compose.waitForText("Пикник на обочине").performClick()
        compose.waitForText("Сборник:").assertIsDisplayed()
        // The <br> from the lyric field shows up here as a newline.
        compose.onNodeWithText("Зона.\nСталкер.").assertIsDisplayed()
        compose.onNodeWithText("Год публикации: 1972").assertIsDisplayed()
        compose.onNodeWithText("Радиоспектакль").assertIsDisplayed()
        compose.onNodeWithText("Книга на Я.Диске").performClick()
        compose.onNodeWithText("Автор").performClick()
        assertEquals(listOf("https://disk.example/book", "https://authors.example/s"), openedUrls())
        assertTrue(analytics().any { it.startsWith("book_detail_viewed") })
        // The link event carries the opened URL in its params, so the logged line contains it.
        assertTrue(analytics().any { it.startsWith("external_link") && "https://disk.example/book" in it })

        compose.onNodeWithText("✕").performClick()
        // await polls until the album label has left the tree rather than asserting at once.
        compose.await { compose.onAllNodesWithText("Сборник:").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun menuLinksOpenBrowserAndDonateIsReported() {
        launchApp()
        compose.waitForText("≡").performClick()
        compose.onNodeWithText("Telegram").performClick()
        compose.waitForText("≡").performClick()
        compose.onNodeWithText("Поддержать радио").performClick()
        val urls = openedUrls()
        assertEquals("https://t.me/example_channel", urls[0])
        // Only the prefix is fixed; the rest of the donate URL is not checked.
        assertTrue(urls[1].startsWith("https://yoomoney.ru/transfer/quickpay"))
        // The check needs a whole log line to equal the name, so donate_clicked must be reported
        // without params.
        assertTrue("donate_clicked" in analytics())
    }

    @Test
    fun settingsLockOrientationKeepItAndBoundTheTimer() {
        val scenario = launchApp()
        // Reads the value inside onActivity. The settings clicks apply it later, so callers poll
        // it with await.
        fun requested(): Int { var o = 0; scenario.onActivity { o = it.requestedOrientation }; return o }
        fun openSettings() { compose.waitForText("≡").performClick(); compose.onNodeWithText("Настройки").performClick() }

        openSettings()
        compose.onNodeWithText("Зафиксировать вертикально").performClick()
        compose.await { requested() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        compose.onNodeWithText("Зафиксировать вертикально").performClick()
        // A second tap on the same lock releases it back to UNSPECIFIED.
        compose.await { requested() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        compose.onNodeWithText("Зафиксировать горизонтально").performClick()
        compose.await { requested() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
        // The choice is also saved to SettingsStore, and the relaunch at the end relies on it.
        assertEquals(SettingsStore.ORIENT_LANDSCAPE, SettingsStore.orientation)

        // the picker stays within 0–6 h and 0–59 min; 00:00 can't be started
        repeat(8) { compose.onAllNodesWithText("▲")[0].performClick() }
        // Index 0 is the hours column. Eight taps up stop at 06, so hours hold at their top of 6
        // rather than wrapping.
        compose.onNodeWithText("06").assertIsDisplayed()
        repeat(8) { compose.onAllNodesWithText("▼")[0].performClick() }
        // Index 1 is the minutes column. These taps bring both columns down to their floor of 0.
        repeat(31) { compose.onAllNodesWithText("▼")[1].performClick() }
        // Counted in the unmerged tree so each column's text is found on its own. A count of two
        // means hours and minutes both read 00.
        compose.onAllNodesWithText("00", useUnmergedTree = true).assertCountEquals(2)
        compose.onNodeWithText("Запустить таймер").assertIsNotEnabled()
        // 61 taps up from 0 stop at 59 with no wrap to 00. With a nonzero time, the start button
        // turns enabled.
        repeat(61) { compose.onAllNodesWithText("▲")[1].performClick() }
        compose.onNodeWithText("59").assertIsDisplayed()
        compose.onNodeWithText("Запустить таймер").assertIsEnabled()
        scenario.close()

        // After the close, the landscape lock on the new launch can only come from the saved
        // setting.
        val next = launchApp()
        compose.waitForText("ЭФИР")
        next.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.requestedOrientation) }
    }

    @Test
    fun updateBannerDialogSnoozeAndMute() {
        // Version 13 comes with both download links, which the dialog's two buttons open.
        Station.put(VERSION, """{"versionCode":13,"versionName":"1.3","apkUrl":"https://quatetro.ru/a.apk","rustoreUrl":"https://rustore.example/app"}""")
        var scenario = launchApp()
        val banner = "Вышла новая версия 1.3 — нажмите, чтобы обновиться"
        compose.waitForText(banner).performClick()
        // Each dialog choice opens its link and closes the dialog, leaving the banner to be tapped
        // again.
        compose.waitForText("Обновить через RuStore").performClick()
        compose.waitForText(banner).performClick()
        compose.waitForText("Скачать напрямую").performClick()
        compose.waitForText(banner).performClick()
        // Later closes the dialog without a dismissal: the banner stays, and no mute line is
        // offered on this round.
        compose.waitForText("Позже").performClick()
        assertEquals(listOf("https://rustore.example/app", "https://quatetro.ru/a.apk"), openedUrls())
        compose.onNodeWithText(banner).assertIsDisplayed()
        assertEquals(0, compose.onAllNodes(hasText("Больше не напоминать об этой версии")).fetchSemanticsNodes().size)

        compose.onNodeWithText("✕").performClick()
        compose.await { compose.onAllNodes(hasText(banner)).fetchSemanticsNodes().isEmpty() }
        // The ✕ on the banner records one dismissal for version 13.
        assertEquals(1, UpdateChecker.dismissCount(13))
        scenario.close()

        // a third dismissal a snooze ago: the banner is back with the mute line
        app.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putInt("dismiss_count", 3).putLong("dismissed_at", 0L).commit()
        // dismissed_at 0 lies far beyond the snooze, so the banner returns at once. The count of 3
        // is what brings the mute line.
        scenario = launchApp()
        compose.waitForText("Больше не напоминать об этой версии").performClick()
        compose.await { compose.onAllNodes(hasText(banner)).fetchSemanticsNodes().isEmpty() }
        scenario.close()
        launchApp()
        compose.waitForText("ЭФИР")
        // Advancing the clock gives the update check time to run, so the absence below means muted
        // rather than not yet loaded.
        compose.advance(java.time.Duration.ofSeconds(1))
        assertEquals(0, compose.onAllNodes(hasText(banner)).fetchSemanticsNodes().size)
    }

    @Test
    fun scheduleLoadsPageAndRestylesItWhenFinished() {
        val scenario = launchApp()
        compose.waitForText("≡").performClick()
        compose.onNodeWithText("Расписание").performClick()
        // The WebView is added after the click, so the view tree is polled until it appears.
        compose.await { scenario.webView() != null }
        val web = scenario.webView()!!
        val shadow = shadowOf(web)
        assertEquals("https://quatetro.ru/raspisanieweek/raspweek_mobile.html", shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl) // the page finishing is WebView's part
        // onPageFinished injects a style element through evaluateJavascript, which the shadow
        // records.
        assertTrue(shadow.lastEvaluatedJavascript.contains("document.head.appendChild(style)"))
    }

    @Test
    fun aboutShowsStationAndVersion() {
        launchApp()
        compose.waitForText("≡").performClick()
        compose.onNodeWithText("О радио").performClick()
        compose.waitForText("Первое в России радио", substring = true).assertIsDisplayed()
        // The about screen shows the app version.
        compose.onNodeWithText("Р.Ф. 1.2 (2026)").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w860dp-h400dp-land")
    fun landscapePlayerShowsTrackVotesQualityAndRecentTracks() {
        // Six entries, from Автор 1 to Автор 6, timed 11:00 through 16:00 on one day.
        Station.put(PLAYLIST, "<p>" + (1..6).joinToString("") {
            "<t><data>2026-12-16 1$it:00:00</data><atauthor>Автор $it – Книга $it</atauthor><time>0$it:00</time></t>"
        } + "</p>")
        val vm = launchApp().viewModel()
        compose.waitForText("Недавно прозвучали").assertIsDisplayed()
        compose.waitForText("Пикник на обочине").assertIsDisplayed()
        compose.onNodeWithText("интернет-Радио Фантастики").assertIsDisplayed()
        compose.waitForText("Автор 1 – Книга 1").assertIsDisplayed()
        compose.onNodeWithText("Автор 5 – Книга 5").assertExists()
        // Entries 1 to 5 are listed and entry 6 is not.
        assertEquals(0, compose.onAllNodes(hasText("Автор 6 – Книга 6")).fetchSemanticsNodes().size)
        compose.waitForText("мск", substring = true)
        // Exactly two nodes read 0: the like and dislike counts of a track nobody has voted on.
        assertEquals(2, compose.onAllNodesWithText("0").fetchSemanticsNodes().size) // likes and dislikes
        // In this 400dp-high window the quality picker sits below the fold, so it is scrolled to
        // before the display check.
        compose.onNodeWithText("128 кб/с MP3  ▾").performScrollTo().assertIsDisplayed()
        compose.onNodeWithContentDescription("Нравится").performScrollTo().assertIsDisplayed().performClick()
        // The like shows up as 1 in the view model's serverLikes.
        compose.await { vm.serverLikes.value == 1 }
    }

    /**
     * Walks the window's views depth-first from the decor view, inside onActivity. The last
     * WebView met is kept, and null comes back if there is none.
     */
    private fun androidx.test.core.app.ActivityScenario<MainActivity>.webView(): WebView? {
        var found: WebView? = null
        fun walk(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        onActivity { walk(it.window.decorView) }
        return found
    }
}
