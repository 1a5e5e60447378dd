/*
 * Renders a recorded-broadcast screen that switches between a list of archive slots and a player
 * for the chosen slot. Every displayed value comes from RadioViewModel flows through
 * collectAsState, and every user action (choosing a slot, seeking, changing speed, going back)
 * goes back to the view model as a call. The screen itself holds only layout and menu state. The
 * player view appears only when a slot is selected, the mode is "archive" and the list flag is
 * off; formatMs turns millisecond values into hh:mm:ss text.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.quatetro.app.R
import ru.quatetro.app.RadioViewModel
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.AccentPurpleLight
import ru.quatetro.app.ui.theme.CardDark
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

@Composable
fun ArchiveScreen(viewModel: RadioViewModel) {
    // Each collected value recomposes the screen when the view model emits a new one; formatMs
    // treats position and duration as milliseconds.
    val archiveDate by viewModel.archiveDate.collectAsState()
    val archivePosition by viewModel.archivePosition.collectAsState()
    val archiveDuration by viewModel.archiveDuration.collectAsState()
    val archiveSpeed by viewModel.archiveSpeed.collectAsState()
    val archiveTitle by viewModel.archiveTitle.collectAsState()
    // A negative slot index means nothing is selected, which is why isPlayer tests for >= 0.
    val selectedSlot by viewModel.selectedArchiveSlot.collectAsState()
    val currentMode by viewModel.currentMode.collectAsState()
    val showListView by viewModel.showArchiveListView.collectAsState()

    // Keyed on Unit, so loadArchiveDate runs once when the screen enters composition, not on every
    // recomposition, and runs again only if the screen leaves and comes back.
    LaunchedEffect(Unit) {
        viewModel.loadArchiveDate()
    }

    // All three conditions must hold; for example, a selected slot while currentMode is not
    // "archive" still shows the list.
    val isPlayer = selectedSlot >= 0 && currentMode == "archive" && !showListView

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.bg_hov),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (!isPlayer) {
            // ---- СПИСОК ЭФИРОВ ----
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).padding(bottom = 100.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                AsyncImage(model = RadioApi.logoUrl(), contentDescription = "Логотип", modifier = Modifier.width(100.dp).height(55.dp))
                Spacer(modifier = Modifier.height(8.dp))
                Text("Запись эфира", color = TextDim, fontSize = 14.sp)
                if (archiveDate.isNotEmpty()) Text(text = archiveDate, color = AccentPurple, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(16.dp))

                // The index i passed to selectArchiveSlot is the position in RadioApi.archiveSlots
                // and is also what selectedSlot is compared with, so the slot order must stay the
                // same between selecting and highlighting.
                RadioApi.archiveSlots.forEachIndexed { i, slot ->
                    val isSelected = i == selectedSlot && currentMode == "archive"
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { viewModel.selectArchiveSlot(i) },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = if (isSelected) AccentPurple.copy(alpha = 0.3f) else CardDark.copy(alpha = 0.8f))
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (isSelected) Text("▶ ", color = AccentPurple, fontSize = 14.sp)
                            Text(slot.label, color = if (isSelected) TextWhite else TextDim, fontSize = 14.sp)
                        }
                    }
                }
            }
        } else {
            // ---- ПЛЕЕР АРХИВА ----
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).padding(bottom = 100.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                AsyncImage(model = RadioApi.logoUrl(), contentDescription = "Логотип", modifier = Modifier.width(100.dp).height(55.dp))
                Spacer(modifier = Modifier.height(8.dp))
                // Unlike the list header, the date is printed here even when it is empty.
                Text("Запись эфира: $archiveDate", color = AccentPurple, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(20.dp))

                // ---- ВИДИМЫЙ РАСТЯГИВАЕМЫЙ СЛАЙДЕР ----
                // detectTapGestures — тап мгновенно перемещает полосу, не нужно двигать палец
                // detectDragGestures — зажать и тащить палец, полоса следует за пальцем
                var barWidthPx by remember { mutableFloatStateOf(1f) }
                // Zero duration gives 0 instead of dividing by zero; e.g. position 900_000 of
                // 3_600_000 gives 0.25. The fill below clamps this to 0..1 because fillMaxWidth
                // only accepts fractions in that range, for instance when the position runs past
                // the reported duration.
                val progress = if (archiveDuration > 0) {
                    archivePosition.toFloat() / archiveDuration.toFloat()
                } else 0f

                Box(
                    modifier = Modifier.fillMaxWidth().height(28.dp)
                        .onSizeChanged { barWidthPx = it.width.toFloat() }
                        .pointerInput(archiveDuration) {
                            detectTapGestures { offset ->
                                if (archiveDuration > 0 && barWidthPx > 0) {
                                    // The tap x is clamped to 0..1 of the track width; e.g. a
                                    // width of 1000 px, a tap at x 250 and a duration of 3_600_000
                                    // ms seek to 900_000.
                                    val fraction = (offset.x / barWidthPx).coerceIn(0f, 1f)
                                    viewModel.seekArchiveTo((fraction * archiveDuration).toLong())
                                }
                            }
                        }
                        .pointerInput(archiveDuration) {
                            detectDragGestures { change, _ ->
                                if (archiveDuration > 0 && barWidthPx > 0) {
                                    // Uses the absolute finger position rather than the drag
                                    // delta, so the fill jumps under the finger; dragging past
                                    // either end seeks to the start or end, and a seek is sent on
                                    // every move event.
                                    val fraction = (change.position.x / barWidthPx).coerceIn(0f, 1f)
                                    viewModel.seekArchiveTo((fraction * archiveDuration).toLong())
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Фон полосы
                    Box(
                        modifier = Modifier.fillMaxWidth().height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF555555)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Прогресс-заливка
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(AccentPurple)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // Shows elapsed and total time, both through formatMs.
                Text(
                    text = "${formatMs(archivePosition)} / ${formatMs(archiveDuration)}",
                    color = AccentPurple, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(16.dp))

                // A placeholder is shown until the view model supplies a non-empty title.
                Text(
                    text = archiveTitle.ifEmpty { "загрузка..." },
                    color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(20.dp))

                // Local to the player branch, so the menu state resets whenever the list view
                // replaces the player.
                var expanded by remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    Surface(
                        modifier = Modifier.clickable { expanded = true },
                        shape = RoundedCornerShape(8.dp),
                        color = AccentPurpleLight
                    ) {
                        // In this branch isPlayer already guarantees selectedSlot >= 0, and
                        // coerceAtLeast(0) keeps the index non-negative as well; the index must
                        // also be below the size of archiveSlots.
                        Text(
                            text = "${RadioApi.archiveSlots[selectedSlot.coerceAtLeast(0)].label} ▾",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = TextWhite, fontSize = 14.sp
                        )
                    }
                    // Each item closes the menu before switching slots; tapping outside the menu
                    // closes it through onDismissRequest.
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        RadioApi.archiveSlots.forEachIndexed { i, slot ->
                            DropdownMenuItem(
                                text = { Text(slot.label) },
                                onClick = { expanded = false; viewModel.selectArchiveSlot(i) }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(28.dp))

                // A range of 1..2 with 9 steps gives 11 snap points spaced 0.1 apart (1.0, 1.1 …
                // 2.0); the thumb position comes from archiveSpeed, so it only moves once the view
                // model emits the new value.
                Slider(
                    value = archiveSpeed, onValueChange = { viewModel.setArchiveSpeed(it) },
                    modifier = Modifier.width(240.dp), valueRange = 1f..2f, steps = 9,
                    colors = SliderDefaults.colors(
                        thumbColor = AccentPurple,
                        activeTrackColor = AccentPurple,
                        inactiveTrackColor = Color(0xFF555555)
                    )
                )
                // String.format uses the default locale, so under a Russian locale 1.5 is shown as
                // "1,5".
                Text("Скорость: ${String.format("%.1f", archiveSpeed)}", color = TextWhite, fontSize = 14.sp)

                Spacer(modifier = Modifier.height(28.dp))
                // Going back only asks the view model to raise the list flag; the selected slot
                // and mode are left as they are.
                Text("← Все записи", modifier = Modifier.clickable { viewModel.backToArchiveList() }, color = AccentPurple, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Integer division truncates partial seconds; e.g. 3_725_999 ms gives 3725 s, which is 1 h, 2 min
 * and 5 s, shown as "01:02:05". Hours are not wrapped at 24, so long values just widen the hour
 * field.
 */
private fun formatMs(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return "%02d:%02d:%02d".format(h, m, s)
}
