/*
 * Shows the radio station's recently aired tracks as a table, with a vote tally for each track,
 * over a full-screen background image. On first composition it asks the view model to load both
 * the recent tracks and all votes, then collects both state flows so the table recomposes whenever
 * either one changes. Each row's combined author string is split into author and title to build
 * the key for the votes map.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.quatetro.app.R
import ru.quatetro.app.RadioViewModel
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.NavbarBg
import ru.quatetro.app.ui.theme.RowEven
import ru.quatetro.app.ui.theme.RowOdd
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

@Composable
fun RecentlyPlayedScreen(viewModel: RadioViewModel) {
    val tracks by viewModel.recentTracks.collectAsState()
    // Keyed on Unit, so both loads run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadRecentTracks(); viewModel.loadAllVotes() }
    val allVotes by viewModel.allVotes.collectAsState()

    Box(modifier = Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.bg_hov), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

        // Scroll comes before the paddings, so the 12 dp plus an extra 100 dp at the bottom sit
        // inside the scrolled content and the last row can scroll clear of the bottom edge.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).padding(bottom = 100.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text("Прошло", color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text("недавно прозвучали в эфире\nРАДИО ФАНТАСТИКИ", Modifier.fillMaxWidth(), color = AccentPurple, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))

            // Column widths (58 dp, weighted, 55 dp, 55 dp) must match the data rows below, or the
            // headers and cells drift apart.
            Row(Modifier.fillMaxWidth().background(NavbarBg).padding(horizontal = 6.dp, vertical = 6.dp)) {
                Text("Время", Modifier.width(58.dp), TextWhite, 11.sp, fontWeight = FontWeight.Bold)
                Text("Автор – Название", Modifier.weight(1f), TextWhite, 11.sp, fontWeight = FontWeight.Bold)
                Text("мин:сек", Modifier.width(55.dp), TextWhite, 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                Text("оценки", Modifier.width(55.dp), AccentPurple, 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            tracks.forEachIndexed { i, t ->
                // The author field holds "Author – Title"; split only at the first separator
                val parts = t.author.split(" – ", " - ", limit = 2)
                // With no separator, parts has one element, so author keeps the whole string and
                // title is empty; "A – B" gives author "A" and title "B".
                val author = parts.getOrElse(0) { "" }.trim()
                val title = parts.getOrElse(1) { "" }.trim()
                // A null result means no votes are recorded for this track, and both counts fall
                // back to zero.
                val votes = allVotes[trackKey(title, author)]
                val likes = votes?.likes ?: 0
                val dislikes = votes?.dislikes ?: 0
                // For example, 3 likes and 0 dislikes give "+3/-0", and 0 and 0 give a dash.
                val voteText = if (likes > 0 || dislikes > 0) "+${likes}/-${dislikes}" else "—"
                // The first row (index 0) uses RowEven, and the colours alternate from there.
                Row(Modifier.fillMaxWidth().background(if (i % 2 == 0) RowEven else RowOdd).padding(horizontal = 6.dp, vertical = 4.dp)) {
                    Text(t.time, Modifier.width(58.dp), TextWhite, 11.sp)
                    // The unsplit string is shown, so the table displays exactly what was
                    // received.
                    Text(t.author, Modifier.weight(1f), TextWhite, 11.sp)
                    Text(t.duration, Modifier.width(55.dp), TextWhite, 11.sp, textAlign = TextAlign.End)
                    // Colour is chosen from the text itself: the dash is dimmed and any tally is
                    // accented.
                    Text(voteText, Modifier.width(55.dp), if (voteText == "—") TextDim else AccentPurple, 10.sp, textAlign = TextAlign.Center)
                }
            }

            // The placeholder appears whenever the list is empty, whether the load is still
            // running or returned nothing.
            if (tracks.isEmpty()) {
                Text("загружаем данные...", Modifier.padding(20.dp), TextDim, 14.sp)
            }
        }
    }
}
