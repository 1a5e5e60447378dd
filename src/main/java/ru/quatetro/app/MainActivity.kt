/*
 * Hosts the radio app's UI: the activity sets up the singleton stores, applies the saved
 * orientation, asks for notification permission and hands control to RadioApp. RadioApp collects
 * playback state from RadioViewModel and switches the visible tab. A bottom bar holds two tab
 * labels and a round button whose action and icon depend on the tab and the mode, and a hamburger
 * menu leads to the other tabs, external links and settings. Orientation changes flow back from
 * the composable to the activity through the onApplyOrientation callback.
 */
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
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.quatetro.app.data.Analytics
import ru.quatetro.app.data.UpdateInfo
import ru.quatetro.app.ui.UpdateBanner
import ru.quatetro.app.ui.screens.AboutScreen
import ru.quatetro.app.ui.screens.ArchiveScreen
import ru.quatetro.app.ui.screens.PlayerScreen
import ru.quatetro.app.ui.screens.PlayerScreenLandscape
import ru.quatetro.app.ui.screens.RecentlyPlayedScreen
import ru.quatetro.app.ui.screens.ScheduleScreen
import ru.quatetro.app.ui.screens.SettingsDialog
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.BgDark
import ru.quatetro.app.ui.theme.BlueGlow
import ru.quatetro.app.ui.theme.CardDark
import ru.quatetro.app.ui.theme.NavbarBg
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the activity result API requires; the result is ignored, so a refusal changes nothing
     * here.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — nothing to do */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls run before the orientation read and setContent, so the stores are set up
        // before anything uses them; LikesStore throws if used before init because its prefs field
        // is lateinit.
        LikesStore.init(this)
        SettingsStore.init(this)
        VotesApi.init(this)
        UpdateChecker.init(this)

        // Apply saved orientation
        applyOrientation(SettingsStore.orientation)

        // Request notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the check, and the dialog is launched only while the permission is not yet granted.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            QuateTroTheme {
                RadioApp(onApplyOrientation = { value -> applyOrientation(value) })
            }
        }
    }

    /**
     * Any value other than the portrait and landscape constants, the automatic setting included,
     * gives UNSPECIFIED, so the system picks the orientation.
     */
    fun applyOrientation(value: Int) {
        // 0=Авто, 1=Портрет, 2=Ландшафт
        requestedOrientation = when (value) {
            SettingsStore.ORIENT_PORTRAIT  -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            SettingsStore.ORIENT_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}

@Composable
fun RadioApp(onApplyOrientation: (Int) -> Unit) {
    // viewModel() scopes the instance to the activity, so it survives recompositions and
    // rotations, and SettingsDialog below gets the same instance.
    val vm: RadioViewModel = viewModel()
    val context = LocalContext.current
    val isPlaying by vm.isPlaying.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val currentMode by vm.currentMode.collectAsState()
    val sleepRemaining by vm.sleepRemaining.collectAsState()
    val orientationSetting by vm.orientationSetting.collectAsState()

    // Null hides the banner. The effect keyed on Unit runs the check once when RadioApp enters
    // composition. Dismiss and mute both reset this to null, so the banner stays hidden for the
    // rest of that composition. The mute option is offered only once dismissCount for that version
    // code reaches 3.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    LaunchedEffect(Unit) {
        updateInfo = UpdateChecker.checkForUpdate()
    }

    // Tabs 0 and 1 come from the bottom bar and 2 to 4 only from the menu; the round button
    // toggles the archive when this is 1 and the live stream otherwise.
    var tab by remember { mutableIntStateOf(0) } // 0=player, 1=archive, 2=recently, 3=schedule, 4=about
    var showMenu by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // Keyed on Unit, so the service connection and the orientation load run once per entry into
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.connectToService(context)
        vm.loadOrientation()
    }

    // Применяем ориентацию
    LaunchedEffect(orientationSetting) { onApplyOrientation(orientationSetting) }

    // Read from the current configuration, so a rotation recomposes this and switches tab 0
    // between the portrait and landscape players.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Children stack in declaration order, so the banner and the menu draw above the bottom bar.
    // The content keeps 56dp free to match the navbar, and the 90dp bar lets the round button rise
    // above the navbar.
    Box(modifier = Modifier.fillMaxSize().background(BgDark)) {
        // === TAB CONTENT (minus navbar height) ===
        Box(modifier = Modifier.fillMaxSize().padding(bottom = 56.dp)) {
            when (tab) {
                0 -> if (isLandscape) PlayerScreenLandscape(vm) else PlayerScreen(vm)
                1 -> ArchiveScreen(vm)
                2 -> RecentlyPlayedScreen(vm)
                3 -> ScheduleScreen()
                4 -> AboutScreen()
            }
        }

        // === BOTTOM BAR ===
        Box(modifier = Modifier.fillMaxWidth().height(90.dp).align(Alignment.BottomCenter)) {
            // Navbar background
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(56.dp).background(NavbarBg)
            ) {
                // Both labels take equal weight around a fixed 90dp gap left for the round button;
                // on a 360dp wide bar each label gets (360 - 90) / 2 = 135dp.
                Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // Left
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable { tab = 0 }, contentAlignment = Alignment.Center) {
                        Text("ЭФИР", color = if (tab==0) AccentPurple else TextDim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(90.dp))
                    // Right
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable { tab = 1 }, contentAlignment = Alignment.Center) {
                        Text("ЗАПИСЬ", color = if (tab==1) AccentPurple else TextDim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Sleep label and play button
            Column(modifier = Modifier.align(Alignment.TopCenter), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (sleepRemaining > 0) {
                    Text("С О Н", color = AccentPurple, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
                // THE BUTTON — outer glow via shadow, inner button on top
                Box(
                    modifier = Modifier.offset(y = (-2).dp).size(86.dp).shadow(
                        elevation = 15.dp, shape = CircleShape, clip = false,
                        ambientColor = if (isPlaying) AccentPurple else BlueGlow,
                        spotColor = if (isPlaying) AccentPurple else BlueGlow
                    ).clip(CircleShape).background(Color.Transparent).clickable {
                        // Toggle current mode
                        if (tab == 1) vm.toggleArchive() else vm.toggleLive()
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // Inner button (clipped)
                    Box(
                        modifier = Modifier.size(70.dp).clip(CircleShape).background(
                            if (isPlaying) AccentPurple else BlueGlow
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Inside the button a running sleep countdown hides both the spinner and
                        // the icon, and the spinner hides the icon.
                        if (sleepRemaining > 0) {
                            Text(formatSleep(sleepRemaining), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        } else if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 2.5.dp)
                        } else {
                            // Stopped gives the triangle; while playing, tab 1 or the archive mode
                            // gives pause bars, otherwise the square. These strings must match the
                            // cases in PlayStopIcon exactly, or nothing is drawn.
                            PlayStopIcon(if (!isPlaying) "▶" else if (tab == 1 || currentMode == "archive") "❚❚" else "■", Modifier.size(56.dp))
                        }
                    }
                }
            }
            // Hamburger
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-12).dp, y = 2.dp).size(38.dp).clip(RoundedCornerShape(8.dp)).background(NavbarBg.copy(alpha = 0.95f)).clickable { showMenu = !showMenu },
                contentAlignment = Alignment.Center
            ) { Text("≡", color = TextWhite, fontSize = 22.sp) }
        }

        // === UPDATE BANNER (над кнопкой воспроизведения) ===
        updateInfo?.let { u ->
            UpdateBanner(
                info = u,
                onDismiss = {
                    UpdateChecker.dismiss(u.versionCode)
                    updateInfo = null
                },
                onMute = {
                    UpdateChecker.muteForever(u.versionCode)
                    updateInfo = null
                },
                showMute = UpdateChecker.dismissCount(u.versionCode) >= 3,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
            )
        }

        // Hamburger menu
        if (showMenu) {
            // Declared before the card so it lies beneath it: a tap anywhere outside the card
            // closes the menu, while taps on the card reach its rows.
            Box(modifier = Modifier.fillMaxSize().clickable { showMenu = false })
            // The 62dp bottom padding lifts the card just above the 56dp navbar, and its width
            // stays between 180dp and 280dp.
            Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 62.dp).widthIn(min = 180.dp, max = 280.dp)) {
                Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = CardDark), border = BorderStroke(1.dp, AccentPurple.copy(alpha = 0.6f))) {
                    Column(modifier = Modifier.padding(vertical = 6.dp).verticalScroll(rememberScrollState())) {
                        // Each row closes the menu as well; the link rows close it before starting
                        // an ACTION_VIEW intent, which leaves the app.
                        MenuRow("Расписание") { tab = 3; showMenu = false }
                        MenuRow("Прошло") { tab = 2; showMenu = false }
                        MenuRow("О радио") { tab = 4; showMenu = false }
                        MenuRow("Telegram") {
                            showMenu = false
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
                        }
                        MenuRow("Поддержать радио") {
                            showMenu = false
                            Analytics.donateClicked()
                            context.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://yoomoney.ru/transfer/quickpay?receiver=YOUR_RECEIVER_ID&quickpay-form=donate")
                            ))
                        }
                        MenuRow("Настройки") { showSettings = true; showMenu = false }
                        HorizontalDivider(modifier = Modifier.padding(vertical=4.dp), color = Color(0xFF333333))
                        Text(SettingsStore.APP_VERSION, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = TextDim, fontSize = 11.sp)
                    }
                }
            }
        }

        // Settings
        if (showSettings) {
            SettingsDialog(viewModel = vm, onDismiss = { showSettings = false })
        }
    }
}

/**
 * clickable comes before padding in the chain, so the whole padded row responds to taps, not only
 * the text.
 */
@Composable
private fun MenuRow(text: String, onClick: () -> Unit) {
    Text(text, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp), color = TextWhite, fontSize = 15.sp)
}

/**
 * Splits seconds and drops the hour field when it is zero: 3725 gives h 1, m 2, s 5 and reads
 * 1:02:05, while 125 reads 02:05.
 */
private fun formatSleep(sec: Long): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

/**
 * Coordinates are fractions of the canvas size, so each symbol scales to any size and an unknown
 * symbol draws nothing. On the 56dp canvas used above, the triangle's left edge sits near 15dp and
 * its tip near 49dp.
 */
@Composable
fun PlayStopIcon(symbol: String, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val s = size.width; val h = size.height
        when (symbol) {
            "▶" -> {
                val p = Path().apply {
                    moveTo(s * 0.27f, h * 0.17f); lineTo(s * 0.27f, h * 0.87f)
                    lineTo(s * 0.87f, h * 0.52f); close()
                }
                drawPath(p, Color.White)
            }
            "❚❚" -> {
                // Жирная иконка паузы с полями
                val barW = s * 0.18f
                // With a canvas 100 wide, the bars span 26 to 44 and 56 to 74, leaving a 12 wide
                // gap centred at 50, and both run from 22% to 78% of the height, like the square.
                val top = h * 0.22f
                val bot = h - top
                drawRect(Color.White, topLeft = Offset(s * 0.26f, top), size = Size(barW, bot - top))
                drawRect(Color.White, topLeft = Offset(s * 0.56f, top), size = Size(barW, bot - top))
            }
            "■" -> {
                // Квадрат с полями
                drawRect(Color.White, topLeft = Offset(s * 0.22f, h * 0.22f), size = Size(s * 0.56f, h * 0.56f))
            }
        }
    }
}
