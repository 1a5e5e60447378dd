/*
 * Draws the landscape player screen from the view model's observable state and sends taps back to
 * the view model as calls. The ten state values collected at the top feed three side-by-side
 * columns inside one vertical scroll: station info, a pill-shaped "now playing" capsule with vote,
 * listener and quality controls, and a Moscow clock with recent-track history. The effects that
 * load recent tracks, load votes for the current track key and refresh the clock are keyed so that
 * each restarts only when its key changes. A detail overlay is drawn last, on top of everything,
 * while showBookDetail is true.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.util.Calendar
import java.util.TimeZone
import ru.quatetro.app.R
import ru.quatetro.app.RadioViewModel
import ru.quatetro.app.data.Analytics
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.AccentPurpleLight
import ru.quatetro.app.ui.theme.BgDark
import ru.quatetro.app.ui.theme.BlueGlow
import ru.quatetro.app.ui.theme.BlueCapsule
import ru.quatetro.app.ui.theme.RowEven
import ru.quatetro.app.ui.theme.RowOdd
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

/**
 * Recomposes whenever any collected state changes. Nothing is stored here apart from the clock
 * strings and the menu flag. All data changes go through viewModel calls: loadRecentTracks,
 * loadTrackVotes, serverVote, showBookDetail, hideBookDetail and changeLiveQuality.
 */
@Composable
fun PlayerScreenLandscape(viewModel: RadioViewModel) {
    // Each collectAsState subscribes for as long as this composable is in composition, and every
    // new value from the view model triggers a recomposition.
    val isPlaying by viewModel.isPlaying.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedQuality by viewModel.selectedQuality.collectAsState()
    val trackInfo by viewModel.trackInfo.collectAsState()
    val showBookDetail by viewModel.showBookDetail.collectAsState()
    val currentMode by viewModel.currentMode.collectAsState()
    val recentTracks by viewModel.recentTracks.collectAsState()
    val serverLikes by viewModel.serverLikes.collectAsState()
    val serverDislikes by viewModel.serverDislikes.collectAsState()
    val myVote by viewModel.myVote.collectAsState()

    // Загружаем недавние треки
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition. It does not run
        // again on later recompositions, only when the screen is left and re-entered.
        viewModel.loadRecentTracks()
    }

    // Серверные лайки/дизлайки для текущего трека
    val currentTrackKey = trackKey(trackInfo.title, trackInfo.artist)
    // Keyed on the derived track key, so a new title or artist restarts the effect and cancels a
    // load that is still running for the previous track. Keys of length 0 or 1 are skipped, and no
    // vote load is requested for them.
    LaunchedEffect(currentTrackKey) {
        if (currentTrackKey.length > 1) viewModel.loadTrackVotes(currentTrackKey)
    }

    // Индикатор низа капсулы: включается, пока играет эфир
    val targetIndicator = if (currentMode == "live" && isPlaying) 1f else 0f
    // Animates between 0 and 1 over 1000 ms whenever live playback starts or stops, and feeds the
    // alpha of the bottom glow in drawBehind. For example, halfway through fading out the value is
    // about 0.5, so the glow alpha is 0.7 × 0.5 = 0.35.
    val bottomIndicator by animateFloatAsState(
        targetValue = targetIndicator,
        animationSpec = tween(durationMillis = 1000),
        label = "bottomIndicator"
    )

    // The outer Box stacks its children in drawing order. The scrolling Column comes before the
    // overlay, so the overlay covers it. The inner three-column Row uses IntrinsicSize.Min height,
    // so the fillMaxHeight columns all stretch to the tallest column instead of each wrapping its
    // own content.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // --- Фон с плавной сменой при воспроизведении эфира ---
        Crossfade(
            targetState = currentMode == "live" && isPlaying,
            animationSpec = tween(durationMillis = 1000),
            label = "bg"
        ) {
        }

        // == Общий контент — сквозная прокрутка ==
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 60.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // == Верхняя зона: 3 колонки — инфо | капсула | история ==
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Левая колонка — инфо о радио
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Логотип
                AsyncImage(
                    model = RadioApi.logoUrl(),
                    contentDescription = "Логотип",
                    modifier = Modifier.width(120.dp).height(66.dp)
                )

                // The left column is weighted 1f, and so is the history column on the right. The
                // two split equally whatever width remains after the fixed 260 dp centre column.
                Spacer(Modifier.height(12.dp))

                Text(
                    text = "интернет-Радио Фантастики",
                    color = TextWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(12.dp))

                Text(
                    text = STATION_DESCRIPTION,
                    color = Color(0xCCFFFFFF),
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }

            // == Центральная колонка — капсула ==
            Column(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The centre column is a fixed 260 dp wide and the capsule is 240 dp. This leaves
                // 10 dp on each side inside the column.
                Spacer(Modifier.height(4.dp))

                // Капсула с фоновыми кругами
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .heightIn(min = 650.dp)
                        .clip(RoundedCornerShape(500.dp))
                        .background(BgDark)
                        .drawBehind {
                            // The modifier order matters here. drawBehind comes after clip and
                            // before padding, so w and h are the full clipped capsule size, and
                            // every glow is cut off at the pill outline. The 500 dp corner radius
                            // is scaled down to fit the box, which turns the short ends into
                            // semicircles.
                            val w = size.width
                            val h = size.height
                            val cy = h / 2f
                            // All circle sizes scale with the capsule width. At 240 dp wide the
                            // side glows have a radius of 0.65 × 240 = 156 dp, the top glow 0.85 ×
                            // 240 = 204 dp, and the bottom glow 0.75 × 240 = 180 dp.
                            val lightRad = w * 0.65f // фиксированный радиус = 65% ширины

                            // Слева — синий круг из центра левого края
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        BlueCapsule.copy(alpha = 0.65f),
                                        Color.Transparent
                                    ),
                                    center = Offset(0f, cy),
                                    radius = lightRad
                                ),
                                radius = lightRad,
                                center = Offset(0f, cy)
                            )
                            // Справа — синий круг из центра правого края
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        BlueCapsule.copy(alpha = 0.65f),
                                        Color.Transparent
                                    ),
                                    center = Offset(w, cy),
                                    radius = lightRad
                                ),
                                radius = lightRad,
                                center = Offset(w, cy)
                            )
                            // Сверху — белый круг больше (85%), из центра верхнего края
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = 0.45f),
                                        Color.Transparent
                                    ),
                                    center = Offset(w / 2f, 0f),
                                    radius = w * 0.85f
                                ),
                                radius = w * 0.85f,
                                center = Offset(w / 2f, 0f)
                            )
                            // Снизу — круг-индикатор из центра нижнего края, пока играет эфир
                            if (bottomIndicator > 0.01f) {
                                // Drawing is skipped below 0.01 so that no nearly invisible circle
                                // is drawn once the fade-out has settled close to zero. This block
                                // redraws on each animation frame because it reads
                                // bottomIndicator.
                                drawCircle(
                                    brush = Brush.radialGradient(
                                        colors = listOf(
                                            BlueGlow.copy(alpha = 0.7f * bottomIndicator),
                                            Color.Transparent
                                        ),
                                        center = Offset(w / 2f, h),
                                        radius = w * 0.75f
                                    ),
                                    radius = w * 0.75f,
                                    center = Offset(w / 2f, h)
                                )
                            }
                        }
                        .padding(horizontal = 28.dp, vertical = 30.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The capsule's inner column sits inside the 28 dp horizontal and 30 dp
                    // vertical padding. It holds the station title, the "on air" label and the
                    // tappable track card.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.height(20.dp))

                        // The texts are fixed literal strings in the same style as the rest of the
                        // capsule. Only the track card below depends on live state.
                        Text(text = "интернет", color = TextDim, fontSize = 12.sp)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "РАДИО ФАНТАСТИКИ",
                            color = TextWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        Spacer(Modifier.height(20.dp))

                        // The purple label heads the track card directly below it. Both the label
                        // and the card border use AccentPurple.
                        Text(text = "Сейчас в эфире", color = AccentPurple, fontSize = 12.sp)
                        Spacer(Modifier.height(15.dp))
                        
                        // Tapping anywhere on the card calls showBookDetail. The overlay at the
                        // end of the screen is shown while the collected showBookDetail state is
                        // true, and onDismiss closes it through hideBookDetail. The same tap
                        // target covers both the error layout and the normal layout.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, AccentPurple, RoundedCornerShape(10.dp))
                                .clickable( onClick = { viewModel.showBookDetail() } )
                                .padding(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // When trackInfo reports an error, the card replaces the title, artist
                            // and cover with a warning picture and two short lines of text. The
                            // vote buttons below still use the same track key as before.
                            if (trackInfo.isError) {
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    //  == Предупреждение о VPN ==
                                    Image(
                                        painter = painterResource(R.drawable.warningvpnpic),
                                        contentDescription = "VPN",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(60.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                    // A small gap separates the warning image from the two lines
                                    // of text. The text uses the same bold-white and dim colours
                                    // as the normal track layout.
                                    Spacer(Modifier.height(6.dp))

                                    Text(
                                        text = "Нет соединения",
                                        color = TextWhite,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                    Text(
                                        text = "Отключите VPN",
                                        color = TextDim,
                                        fontSize = 10.sp,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            } else {
                                // The normal layout shows the title, then the artist, then the
                                // cover. Long titles wrap, because neither text sets maxLines.
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = trackInfo.title,
                                        color = TextWhite,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = trackInfo.artist,
                                        color = TextDim,
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(10.dp))

                                    // An empty cover URL becomes null. Coil then shows the
                                    // fallback painter instead of trying to load an empty string,
                                    // so all three cases end up with the station logo drawable:
                                    // loading, failure and no cover.
                                    val cover = trackInfo.coverUrl.ifEmpty { null }
                                    // The cover is 120 dp wide with height from the image's aspect
                                    // ratio through FillWidth and wrapContentHeight. The
                                    // placeholder logo keeps the card from collapsing while the
                                    // cover loads.
                                    AsyncImage(
                                        model = cover,
                                        contentDescription = "Обложка",
                                        modifier = Modifier
                                            .width(120.dp)
                                            .wrapContentHeight()
                                            .clip(RoundedCornerShape(5.dp)),
                                        placeholder = painterResource(R.drawable.rf_logo_v3_200x122),
                                        error = painterResource(R.drawable.rf_logo_v3_200x122),
                                        fallback = painterResource(R.drawable.rf_logo_v3_200x122),
                                        contentScale = ContentScale.FillWidth
                                    )
                                    Spacer(Modifier.height(6.dp))
                                }
                            }
                        }
                    }
                }

                // The row below holds two icon-plus-count pairs spaced 20 dp apart. Each pair
                // sends a vote for currentTrackKey.
                Spacer(Modifier.height(20.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Кнопка лайка
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.thumb_up),
                            contentDescription = "Нравится",
                            modifier = Modifier
                                .size(30.dp)
                                .clickable {
                                    // Each tap both sends the vote with +1 and logs an analytics
                                    // event with the current title and artist. This code itself
                                    // does not block repeated taps. The count beside the icon
                                    // shows serverLikes as collected from the view model.
                                    viewModel.serverVote(currentTrackKey, +1)
                                    Analytics.liked(trackInfo.title, trackInfo.artist)
                                },
                            tint = Color.Unspecified
                        )
                        Spacer(Modifier.width(4.dp))
                        // The count turns AccentPurple only when myVote equals +1, which marks the
                        // user's own like. Any other value leaves it white.
                        Text(
                            text = serverLikes.toString(),
                            color = if (myVote == +1) AccentPurple else TextWhite,
                            fontSize = 14.sp
                        )
                    }

                    // Кнопка дизлайка
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.thumb_down),
                            contentDescription = "Не нравится",
                            modifier = Modifier
                                .size(30.dp)
                                .clickable {
                                    // This mirrors the like button with -1 and the disliked
                                    // analytics event. Both buttons share the same track key, so
                                    // the vote goes to whatever track is currently shown.
                                    viewModel.serverVote(currentTrackKey, -1)
                                    Analytics.disliked(trackInfo.title, trackInfo.artist)
                                },
                            tint = Color.Unspecified
                        )
                        Spacer(Modifier.width(4.dp))
                        // The dislike count is highlighted in a fixed blue only when myVote equals
                        // -1. Otherwise it stays white.
                        Text(
                            text = serverDislikes.toString(),
                            color = if (myVote == -1) Color(0xFF4DA8FF) else TextWhite,
                            fontSize = 14.sp
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // Эквалайзер или текст загрузки — фиксированная высота
                Box(modifier = Modifier.height(20.dp), contentAlignment = Alignment.Center) {
                    // The branches are checked in order, so loading wins over playing. Both apply
                    // only in "live" mode. The fixed 20 dp box keeps the space the same height, so
                    // switching between the label, the equalizer and the blank text does not shift
                    // the controls below.
                    if (isLoading && currentMode == "live") {
                        Text("загрузка", color = AccentPurple, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    } else if (isPlaying && currentMode == "live") {
                        EqualizerBars(color = AccentPurple)
                    } else {
                        Text(" ", color = AccentPurple, fontSize = 14.sp)
                    }
                }

                Spacer(Modifier.height(5.dp))

                // Слушатели
                if (trackInfo.viewers != "0") {
                    // This row is shown unless viewers is exactly the string "0". Any other
                    // string, including one that is not a number, is shown as it is.
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon depends on viewersFromPhp: ic_listeners_live when it is true
                        // and ic_listeners_fallback otherwise. The count text itself is the same
                        // in both cases.
                        Image(
                            painter = painterResource(
                                if (trackInfo.viewersFromPhp) R.drawable.ic_listeners_live
                                else R.drawable.ic_listeners_fallback
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = trackInfo.viewers,
                            color = TextDim,
                            fontSize = 12.sp
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))

                // == Выбор качества ==
                var showMenu by remember { mutableStateOf(false) }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Tapping the gradient pill only opens the dropdown. The quality changes only
                    // when a menu item is chosen.
                    Surface(
                        modifier = Modifier.clickable { showMenu = true },
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Transparent
                    ) {
                        Box(modifier = Modifier
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        AccentPurpleLight.copy(alpha = 0.9f),
                                        AccentPurple,
                                        AccentPurple.copy(alpha = 0.7f)
                                    )
                                ),
                                shape = RoundedCornerShape(20.dp)
                            )
                            .padding(horizontal = 20.dp, vertical = 5.dp)
                        , contentAlignment = Alignment.TopStart){
                            // selectedQuality is used directly as an index into RadioApi.streams,
                            // so it must always be a valid index there. The menu below passes the
                            // index of the chosen stream, which keeps the two in step.
                            Text(
                                text = "${RadioApi.streams[selectedQuality].label}  ▾",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // The menu anchors to the surrounding full-width Box and is shifted 30 dp to
                    // the right. Dismissing it by tapping outside only clears showMenu and leaves
                    // the quality as it was.
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                        modifier = Modifier.width(122.dp), offset = DpOffset(30.dp, 0.dp)
                    ) {
                        // Items follow the order of RadioApi.streams. Choosing item i closes the
                        // menu first and then calls changeLiveQuality(i), so selectedQuality is
                        // expected to come back as that same index.
                        RadioApi.streams.forEachIndexed { i, quality ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = quality.label,
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Center
                                    )
                                },
                                onClick = {
                                    showMenu = false
                                    viewModel.changeLiveQuality(i)
                                }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
            }

            // Правая колонка — время, дата, история эфира
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Both strings start empty, so the clock row is blank until the first pass of the
                // loop below fills it in. remember keeps them across recompositions.
                var moscowTime by remember { mutableStateOf("") }
                var dateStr by remember { mutableStateOf("") }
                
                // Обновляем московское время и дату каждые 30 секунд
                LaunchedEffect(Unit) {
                    // The loop has no exit condition. It stops only when the coroutine is
                    // cancelled as the composable leaves composition, and the cancellable delay is
                    // where that happens. The shown time can lag up to 30 seconds behind the real
                    // minute change.
                    while (true) {
                        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"))
                        // Each tick reads a fresh Calendar in the Europe/Moscow zone, whatever the
                        // device time zone is. For example, hour 9 and minute 5 give "09:05 мск".
                        moscowTime = String.format("%02d:%02d мск", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                        // Calendar.MONTH counts from zero, hence the +1. For example, March is 2
                        // and is shown as "03", so the full date reads like "07.03.2025", with the
                        // year unpadded.
                        dateStr = String.format("%02d.%02d.%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
                        delay(30_000) // 30 секунд
                    }
                }
                
                // SpaceBetween pushes the time to the left edge and the date to the right edge of
                // the history column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = moscowTime, color = TextWhite, fontSize = 14.sp)
                    Text(text = dateStr, color = TextWhite, fontSize = 14.sp)
                }

                Spacer(Modifier.height(12.dp))

                // Заголовок истории треков
                Text(
                    text = "Недавно прозвучали",
                    color = AccentPurple,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // Таблица недавно воспроизведённых треков — до 5 строк
                recentTracks.take(5).forEachIndexed { index, t ->
                    val rowBg = if (index % 2 == 0) RowEven else RowOdd
                    // Each row has three cells: time at a fixed 58 dp, author taking the remaining
                    // weighted width, and duration at a fixed 52 dp aligned to the end. This keeps
                    // the columns lined up from row to row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(rowBg)
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = t.time,
                            modifier = Modifier.width(58.dp),
                            color = TextWhite,
                            fontSize = 10.sp
                        )
                        Text(
                            text = t.author,
                            modifier = Modifier.weight(1f),
                            color = TextWhite,
                            fontSize = 10.sp
                        )
                        Text(
                            text = t.duration,
                            modifier = Modifier.width(52.dp),
                            color = TextWhite,
                            fontSize = 10.sp,
                            textAlign = TextAlign.End
                        )
                    }
                }
            }
        }

        } // закрываем внешний Column (сквозная прокрутка)

        // Оверлей детальной карточки по тапу на капсулу
        if (showBookDetail) {
            // The overlay is composed after the scrolling column inside the same Box, so it draws
            // over the whole screen. It receives the same trackInfo, so a track change updates the
            // overlay while it is open.
            BookDetailOverlay(trackInfo = trackInfo, onDismiss = { viewModel.hideBookDetail() })
        }
    }
}
