/*
 * Draws the «О радио» menu: a full-screen background image with a scrolling column on top that
 * holds the heading, the station name, STATION_DESCRIPTION and the version string from
 * SettingsStore. Box stacks the column over the image, so the text scrolls while the image stays
 * where it is.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.quatetro.app.R
import ru.quatetro.app.data.SettingsStore
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

/** The station's description, shown on «О радио» and beside the landscape player. */
internal const val STATION_DESCRIPTION = "Первое в России радио, созданное для любителей научной и антинаучной, боевой и космической фантастики, фэнтези, ужасов, детективов.\n\nАудиокниги и радиоспектакли, рассказы в исполнении профессиональных актёров и чтецов хорошо знакомых произведений известных авторов как братья Стругацкие, Айзек Азимов, Гарри Гаррисон, Станислав Лем, Александр Беляев и новые романы начинающих писателей."

// Menu «О радио»: who the station is and which version of the app this is.
@Composable
fun AboutScreen() {
    // Box draws its children in order, so the image, which comes first, lies under the column.
    Box(modifier = Modifier.fillMaxSize()) {
        // A null contentDescription leaves this decorative image out of accessibility; Crop fills
        // the whole screen while keeping the aspect ratio, so any overflow edges are cut off.
        Image(
            painter = painterResource(R.drawable.bg_hov),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // verticalScroll comes before both paddings, so the padding sits inside the scrolled
        // content: the 100 dp bottom padding adds empty space after the version text, which lets
        // that text scroll clear of the screen's lower edge.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp).padding(bottom = 100.dp)
        ) {
            // The 16 dp top gap is also inside the scroll, so it scrolls away with the heading.
            Spacer(modifier = Modifier.height(16.dp))
            Text("О радио", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            Text("интернет-Радио Фантастики", color = AccentPurple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            // The description holds two paragraphs separated by a blank line, and the 20 sp line
            // height on 14 sp text adds space between its wrapped lines.
            Text(STATION_DESCRIPTION, color = TextWhite, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(modifier = Modifier.height(20.dp))
            // The version is drawn in TextDim and a smaller size, so it reads as secondary to the
            // description.
            Text(SettingsStore.APP_VERSION, color = TextDim, fontSize = 13.sp)
        }
    }
}
