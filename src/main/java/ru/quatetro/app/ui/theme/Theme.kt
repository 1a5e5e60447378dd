/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme built from Color.kt's palette;
 * QuateTroTheme has no light variant and takes no parameter for one.
 */
package ru.quatetro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val QuateTroColors = darkColorScheme(
    primary = AccentPurple,
    secondary = AccentPurpleLight,
    background = BgDark,
    surface = CardDark,
    onPrimary = TextWhite,
    onBackground = TextWhite,
    onSurface = TextWhite,
)

@Composable
fun QuateTroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = QuateTroColors, content = content)
}
