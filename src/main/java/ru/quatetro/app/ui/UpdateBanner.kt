/*
 * Shows a full-width red notice for an UpdateInfo. Tapping it opens a modal that launches either
 * info.rustoreUrl or info.apkUrl as an ACTION_VIEW intent. The only local state is showDialog: the
 * banner row sets it to true, and every way out of the dialog (back or outside tap, either button,
 * "Позже") sets it back to false. The close mark and the optional mute line only forward to the
 * caller's onDismiss and onMute, so the caller decides whether the banner stays composed; if it is
 * removed, the remembered flag and any open dialog go with it.
 */
package ru.quatetro.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.quatetro.app.data.UpdateInfo
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.CardDark
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

// Красный тон баннера обновления.
private val BannerRed = Color(0xFFB3261E)

/**
 * Баннер «вышла новая версия» на всю ширину. Тап по баннеру → диалог
 * выбора канала обновления (RuStore / прямой APK). Крестик вызывает onDismiss; «Больше не
 * напоминать об этой версии» (показывается при showMute) вызывает onMute.
 */
@Composable
fun UpdateBanner(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onMute: () -> Unit,
    showMute: Boolean,
    modifier: Modifier = Modifier,
) {
    // LocalContext must be read in composable scope, not inside the onClick lambdas, so the
    // context is captured here and reused by both buttons to start activities.
    val context = LocalContext.current
    // It starts false, so the dialog is closed on first composition. remember keeps the value
    // across recompositions but resets it once the banner leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    // The caller's modifier comes before fillMaxWidth and background, so any padding it carries
    // sits outside the red area.
    Column(modifier = modifier.fillMaxWidth().background(BannerRed)) {
        // clickable comes before padding, so the tap target covers the padded area and the whole
        // message, not just the text glyphs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showDialog = true }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message all width left over after the close mark, so a long
            // versionName wraps instead of pushing the mark off the edge.
            Text(
                text = "Вышла новая версия ${info.versionName} — нажмите, чтобы обновиться",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // This nested clickable takes its own taps, so pressing the mark calls onDismiss
            // without also opening the dialog. Its 12dp start padding comes after clickable and
            // counts toward the target.
            Text(
                text = "✕",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 16.sp,
                modifier = Modifier
                    .clickable { onDismiss() }
                    .padding(start = 12.dp),
            )
        }
        // The mute line sits outside the clickable row, so tapping it never opens the dialog. Its
        // bottom padding exists only in this branch; without it the column ends at the row's own
        // 10dp.
        if (showMute) {
            Text(
                text = "Больше не напоминать об этой версии",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { onMute() }
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 8.dp),
            )
        }
    }

    if (showDialog) {
        // Back press or a tap outside the card routes here and only clears the flag; onDismiss is
        // not called, so the banner stays.
        Dialog(onDismissRequest = { showDialog = false }) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = CardDark),
                border = BorderStroke(1.dp, AccentPurple.copy(alpha = 0.6f)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Обновление до версии ${info.versionName}",
                        color = TextWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("Выберите, как скачать новую версию", color = TextDim, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))

                    // The flag resets only after startActivity returns, so each channel button
                    // closes the dialog once the link is handed off (or no app takes it).
                    Button(
                        onClick = {
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.rustoreUrl))) } catch (_: ActivityNotFoundException) {}
                            showDialog = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentPurple),
                    ) { Text("Обновить через RuStore") }

                    Spacer(Modifier.height(8.dp))

                    // This mirrors the RuStore button but uses info.apkUrl, with the same
                    // swallow-and-close handling when no app accepts the link.
                    OutlinedButton(
                        onClick = {
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))) } catch (_: ActivityNotFoundException) {}
                            showDialog = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextWhite),
                        border = BorderStroke(1.dp, TextDim.copy(alpha = 0.5f)),
                    ) { Text("Скачать напрямую") }

                    Spacer(Modifier.height(10.dp))

                    // "Позже" only closes the dialog; the banner remains until the caller reacts
                    // to onDismiss or onMute.
                    Text(
                        text = "Позже",
                        color = TextDim,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clickable { showDialog = false }
                            .padding(6.dp),
                    )
                }
            }
        }
    }
}
