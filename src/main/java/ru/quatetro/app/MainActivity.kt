package ru.quatetro.app

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import ru.quatetro.app.data.LikesStore
import ru.quatetro.app.data.SettingsStore
import ru.quatetro.app.data.UpdateChecker
import ru.quatetro.app.data.VotesApi
import ru.quatetro.app.ui.theme.QuateTroTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initialiser because a result launcher has to be registered before
     * the activity is started.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — nothing to do */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores are initialised before setContent. LikesStore reads a lateinit field and would
        // throw if the UI used it first.
        LikesStore.init(this)
        SettingsStore.init(this)
        VotesApi.init(this)
        UpdateChecker.init(this)

        // Apply saved orientation
        applyOrientation(SettingsStore.orientation)

        // Request notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked only when not yet granted. The result is ignored, so startup goes on the same
            // way whichever answer is given.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            QuateTroTheme {
                RadioApp(onOrientationChange = { value -> applyOrientation(value) })
            }
        }
    }

    /**
     * Public so the UI callback can apply a new choice at once. Any value other than 1 or 2
     * behaves like auto.
     */
    fun applyOrientation(value: Int) {
        // 0=Авто, 1=Портрет, 2=Ландшафт
        requestedOrientation = when (value) {
            1    -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2    -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
