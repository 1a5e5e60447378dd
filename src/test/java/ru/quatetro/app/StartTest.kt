/*
 * Checks what application start and the first launch of MainActivity set up: the notification
 * channel, analytics activation, the player screen, an orientation read from saved settings, and
 * the notification permission request.
 */
package ru.quatetro.app

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    @Test
    fun startCreatesChannelAndShowsPlayerWithSavedOrientation() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The channel is read before any activity is launched, so it must be created when the
        // application starts.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(QuateTroApp.CHANNEL_ID)
        assertEquals(app.getString(R.string.channel_name), channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // The AppMetrica class logs a line starting with "activated" when activate is called at
        // startup.
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg.startsWith("activated") })

        // Orientation value 1, saved before launch, must come back as a portrait lock.
        app.getSharedPreferences("fantasy_radio_settings", Context.MODE_PRIVATE).edit().putInt("orientation", 1).commit()
        val scenario = launchApp()

        compose.waitForText("ЭФИР").assertIsDisplayed()
        compose.waitForText("ЗАПИСЬ").assertIsDisplayed()
        compose.waitForText("Сейчас в эфире").assertIsDisplayed()
        compose.roundButton().assertIsDisplayed()
        scenario.onActivity { activity ->
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
            // POST_NOTIFICATIONS is not granted in this test, so the app asks for it. Robolectric
            // records that request as an activity started for result with the action below.
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.action)
        }
    }
}
