package ru.quatetro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// The colours of Color.kt under the spelling that some screens import. They stand in this file
// because the two spellings would clash in one JVM class.
val accentPurple      = AccentPurple
val accentPurpleLight = AccentPurpleLight
val bgDark            = BgDark
val blueGlow          = BlueGlow
val blueCapsule       = BlueCapsule
val cardDark          = CardDark
val navbarBg          = NavbarBg
val textDim           = TextDim
val textWhite         = TextWhite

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
