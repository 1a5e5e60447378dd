/*
 * Renders a settings overlay, a dimmed full-screen backdrop holding a bordered card, that reads
 * the orientation and sleep-timer flows from the view model and writes back through
 * setOrientation, startSleepTimer and cancelSleepTimer. Both checkboxes read the same orientation
 * value, so they stay mutually exclusive without any local state. The timer section switches on
 * the remaining time: while a countdown runs it shows the time left and a cancel button; otherwise
 * it shows an hours and minutes picker kept in local state. That state reaches the view model only
 * when the timer is started.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.quatetro.app.RadioViewModel
import ru.quatetro.app.data.SettingsStore
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.CardDark
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

@Composable
fun SettingsDialog(viewModel: RadioViewModel, onDismiss: () -> Unit) {
    // collectAsState recomposes the dialog whenever these flows emit, so the checkboxes and
    // countdown follow the view model with no extra wiring.
    val orientation by viewModel.orientationSetting.collectAsState()
    // The value is treated as seconds, since formatTimer splits it by 3600 and 60.
    val sleepRemaining by viewModel.sleepRemaining.collectAsState()

    // Picker values live only in remember, so they survive recomposition but reset to 0:30 each
    // time the dialog leaves and re-enters composition.
    var hours   by remember { mutableIntStateOf(0) }
    var minutes by remember { mutableIntStateOf(30) }  // default 30 min

    // A tap anywhere on the translucent backdrop outside the card closes the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable handles taps on the card, so they do not reach the backdrop's
        // clickable and close the dialog by accident.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clickable { /* consume clicks inside card */ },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = CardDark),
            border = BorderStroke(2.dp, AccentPurple),
        ) {
            // Scrolling keeps every section reachable when the card is taller than the screen, for
            // example in landscape.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Настройки", color = TextWhite,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("✕", color = TextWhite, fontSize = 18.sp,
                        modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp))
                }

                Spacer(Modifier.height(20.dp))
                Text("Ориентация экрана", color = AccentPurple,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // 0 = auto, 1 = locked portrait, 2 = locked landscape
                OrientationCheckbox("Зафиксировать вертикально",
                    orientation == SettingsStore.ORIENT_PORTRAIT) {
                    // Tapping the box that is already checked returns to auto; tapping it while
                    // unchecked locks portrait.
                    viewModel.setOrientation(
                        if (orientation == SettingsStore.ORIENT_PORTRAIT) SettingsStore.ORIENT_AUTO else SettingsStore.ORIENT_PORTRAIT
                    )
                }
                // Mirrors the portrait toggle: with landscape locked, tapping the vertical box
                // sets portrait, and this box unchecks because orientation is no longer landscape.
                OrientationCheckbox("Зафиксировать горизонтально",
                    orientation == SettingsStore.ORIENT_LANDSCAPE) {
                    viewModel.setOrientation(
                        if (orientation == SettingsStore.ORIENT_LANDSCAPE) SettingsStore.ORIENT_AUTO else SettingsStore.ORIENT_LANDSCAPE
                    )
                }

                Spacer(Modifier.height(20.dp))
                HorizontalDivider(color = Color(0xFF333333))
                Spacer(Modifier.height(20.dp))

                Text("Таймер сна", color = AccentPurple,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                // A positive remaining time means a countdown is running; zero or below shows the
                // picker instead.
                if (sleepRemaining > 0) {
                    Text("Осталось: ${formatTimer(sleepRemaining)}",
                        color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    // Unlike starting a timer, cancelling leaves the dialog open.
                    Button(
                        onClick = { viewModel.cancelSleepTimer() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF532065)),
                    ) { Text("Отменить таймер") }
                } else {
                    // Time picker
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The ranges cap a timer at 6 hours 59 minutes, and each picker stops at
                        // its bounds rather than wrapping.
                        NumberPicker("часы", hours, 0, 6) { hours = it }
                        Spacer(Modifier.width(16.dp))
                        Text(":", color = TextWhite, fontSize = 24.sp)
                        Spacer(Modifier.width(16.dp))
                        NumberPicker("минуты", minutes, 0, 59) { minutes = it }
                    }
                    Spacer(Modifier.height(16.dp))
                    // A total of 0:00 cannot be started; for example, stepping minutes down from 1
                    // with hours at 0 disables the button.
                    val enabled = hours > 0 || minutes > 0
                    // The timer starts first and the dialog then closes, so the countdown view is
                    // only seen when the dialog is reopened.
                    Button(
                        onClick = {
                            viewModel.startSleepTimer(hours, minutes)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = AccentPurple),
                    ) { Text("Запустить таймер") }
                }

                Spacer(Modifier.height(20.dp))
                HorizontalDivider(color = Color(0xFF333333))
                Spacer(Modifier.height(16.dp))

                // A centred, dimmed version line sits at the bottom of the card.
                Text(SettingsStore.APP_VERSION,
                    color = TextDim, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center)
            }
        }
    }

}

/**
 * The row and the checkbox both call the same onClick, so tapping the label or the box has the
 * same effect. The checkbox's proposed new value is ignored, and the caller picks the next state
 * from the current one.
 */
@Composable
private fun OrientationCheckbox(label: String, checked: Boolean, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp)) {
        Checkbox(checked = checked, onCheckedChange = { onClick() },
            colors = CheckboxDefaults.colors(checkedColor = AccentPurple,
                uncheckedColor = TextDim))
        Spacer(Modifier.width(8.dp))
        Text(label, color = TextWhite, fontSize = 14.sp)
    }
}

/**
 * Stateless stepper: it shows value and asks the caller to change it. An up tap at max, or a down
 * tap at min, is dropped, so value stays within [min, max] as long as it starts there.
 */
@Composable
private fun NumberPicker(label: String, value: Int, min: Int, max: Int,
                         onValueChange: (Int) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("▲", color = AccentPurple, fontSize = 20.sp,
            modifier = Modifier
                .clickable { if (value < max) onValueChange(value + 1) }
                .padding(4.dp))
        // %02d pads to two digits, so 5 shows as "05"; String.format uses the default locale.
        Text(String.format("%02d", value), color = TextWhite,
            fontSize = 28.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(56.dp))
        Text("▼", color = AccentPurple, fontSize = 20.sp,
            modifier = Modifier
                .clickable { if (value > min) onValueChange(value - 1) }
                .padding(4.dp))
        Text(label, color = TextDim, fontSize = 11.sp)
    }
}

/**
 * Splits a seconds count into hours, minutes and seconds: 3725 gives h=1, m=(3725%3600)/60=2, s=5,
 * which formats as "01:02:05". Hours are not capped, so 100 hours or more would print three
 * digits.
 */
private fun formatTimer(sec: Long): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return String.format("%02d:%02d:%02d", h, m, s)
}
