package ru.quatetro.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's colours, each defined once. The purple and the glow are the values the screens and
// the schedule page's CSS already use; the table rows and header follow that CSS too.
val AccentPurple      = Color(0xFFB900FD)
val AccentPurpleLight = Color(0xFFD666FF)
val BgDark            = Color(0xFF111518)
val BlueGlow          = Color(0xFF3079B1)
val BlueCapsule       = Color(0xFF1F5A8A)
val CardDark          = Color(0xFF1A1E22)
val NavbarBg          = Color(0xF2092033) // rgba(9,32,51,0.95)
val RowEven           = Color(0xAB111518) // rgba(17,21,24,0.67)
val RowOdd            = Color(0xBF333333) // rgba(51,51,51,0.75)
val TextDim           = Color(0xFF9AA0A6)
val TextWhite         = Color(0xFFFFFFFF)
