/*
 * Renders the radio player screen from the StateFlows of a RadioViewModel and sends user actions
 * back to it. The screen shows a capsule with station branding, a Moscow clock, the current track,
 * vote counters, a loading or equalizer indicator, the listener count and a stream quality menu.
 * The track key built by trackKey ties the vote controls to the track: each new key triggers
 * loadTrackVotes, and the like and dislike taps pass the same key to serverVote. Tapping the track
 * frame sets the view model's showBookDetail flag, which draws BookDetailOverlay above everything
 * until hideBookDetail clears it. EqualizerBars and formatSec are standalone helpers.
 */
package ru.quatetro.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.sin
import ru.quatetro.app.R
import ru.quatetro.app.RadioViewModel
import ru.quatetro.app.data.Analytics
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.data.TrackInfo
import ru.quatetro.app.ui.theme.AccentPurple
import ru.quatetro.app.ui.theme.AccentPurpleLight
import ru.quatetro.app.ui.theme.BgDark
import ru.quatetro.app.ui.theme.BlueGlow
import ru.quatetro.app.ui.theme.BlueCapsule
import ru.quatetro.app.ui.theme.TextDim
import ru.quatetro.app.ui.theme.TextWhite

/**
 * Stateless toward its caller: all persistent state comes from the view model, and only the clock
 * text and the menu's open flag are held locally with remember.
 */
@Composable
fun PlayerScreen(viewModel: RadioViewModel) {
    // Each collectAsState subscription recomposes the screen when its flow emits, so every value
    // read below is always the latest one.
    val isPlaying by viewModel.isPlaying.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedQuality by viewModel.selectedQuality.collectAsState()
    val trackInfo by viewModel.trackInfo.collectAsState()
    val showBookDetail by viewModel.showBookDetail.collectAsState()
    // Mode is compared against the string "live" in several places, and the playing glow, the
    // loading text and the equalizer appear only in that mode.
    val mode by viewModel.currentMode.collectAsState()

    // Серверное голосование по треку
    val serverLikes by viewModel.serverLikes.collectAsState()
    val serverDislikes by viewModel.serverDislikes.collectAsState()
    val myVote by viewModel.myVote.collectAsState()
    // Recomputed on every recomposition, so it follows title and artist changes. For example,
    // artist "Band" and title " Song " give "Band|Song".
    val currentTrackKey = trackKey(trackInfo.title, trackInfo.artist)
    // Запрашиваем агрегат при смене трека
    LaunchedEffect(currentTrackKey) {
        // With an empty title and artist the key is just "|", which has length 1, so no vote
        // lookup is sent for a track without metadata. Because the effect is keyed on the string,
        // it restarts only when the key text changes.
        if (currentTrackKey.length > 1) viewModel.loadTrackVotes(currentTrackKey)
    }

    // Анимация нижнего индикатора при воспроизведении
    val bottomIndicatorAlpha by animateFloatAsState(
        targetValue = if (mode == "live" && isPlaying) 1f else 0f,
        animationSpec = tween(1000),
        label = "bottomIndicator"
    )

    // Children of this Box stack in declaration order. The scrolling column is drawn first and the
    // detail overlay is drawn last, so the overlay covers the whole player.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Дымчатый фон: переключение цвета
        Crossfade(
            targetState = mode == "live" && isPlaying,
            animationSpec = tween(1000),
            label = "bg"
        ) { playing ->
        }

        // The capsule keeps a fixed width but may grow taller than its minimum when the content
        // needs more room. The glow radii below scale with the width only.
        val capsuleW = 240.dp
        val capsuleMinH = 600.dp

        // The 100dp bottom padding sits inside the scroll, so the capsule can be scrolled at least
        // that far above the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 100.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))

            // Капсула с тёмным фоном и свечениями по краям
            Box(
                modifier = Modifier
                    .width(capsuleW)
                    .heightIn(min = capsuleMinH)
                    .clip(RoundedCornerShape(500.dp))
                    .background(BgDark)
                    .drawBehind {
                        // Size here is in pixels of the clipped capsule, including its padding,
                        // because padding is applied after drawBehind in the modifier chain. At
                        // 240dp wide, lightRad is 156dp worth of pixels.
                        val w = size.width
                        val h = size.height
                        val cx = w / 2f
                        val cy = h / 2f
                        // The side glows are centred exactly on the left and right edges at
                        // mid-height, so only their inner half falls inside the clip and reads as
                        // light coming from the sides.
                        val lightRad = w * 0.65f
                        // Левое зеркальное свечение (синий)
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(BlueCapsule.copy(alpha = 0.65f), Color.Transparent),
                                center = Offset(0f, cy),
                                radius = lightRad
                            ),
                            radius = lightRad,
                            center = Offset(0f, cy)
                        )
                        // Правое зеркальное свечение (синий)
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(BlueCapsule.copy(alpha = 0.65f), Color.Transparent),
                                center = Offset(w, cy),
                                radius = lightRad
                            ),
                            radius = lightRad,
                            center = Offset(w, cy)
                        )
                        // Верхнее основное свечение (белый) — мощное
                        val topRad = w * 0.85f
                        // This is drawn after the side glows, so where they overlap its white
                        // gradient paints over the blue ones. Its radius of 0.85 times the width
                        // reaches deeper than the side glows.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(Color.White.copy(alpha = 0.45f), Color.Transparent),
                                center = Offset(cx, 0f),
                                radius = topRad
                            ),
                            radius = topRad,
                            center = Offset(cx, 0f)
                        )
                        // Нижнее свечение — плавный ореол от центра нижнего края.
                        // При воспроизведении анимируем alpha.
                        if (bottomIndicatorAlpha > 0.01f) {
                            // Reading bottomIndicatorAlpha inside drawBehind redraws the capsule
                            // on every animation frame. The 0.01 threshold skips the circle once
                            // the fade-out has practically finished, and the alpha multiplier
                            // fades the halo from 0.7 down to zero over one second.
                            val bottomRad = w * 0.75f
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(BlueGlow.copy(alpha = 0.7f * bottomIndicatorAlpha), Color.Transparent),
                                    center = Offset(cx, h),
                                    radius = bottomRad
                                ),
                                radius = bottomRad,
                                center = Offset(cx, h)
                            )
                        }
                    }
                    .padding(horizontal = 30.dp, vertical = 35.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // Every element of the capsule is stacked in this column and centred horizontally.
                // The spacer heights between elements set the whole vertical rhythm of the
                // capsule.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Растянутый логотип (W=121, H=66 через Coil)
                    AsyncImage(
                        model = RadioApi.logoUrl(),
                        contentDescription = "Логотип",
                        modifier = Modifier
                            .width(121.dp)
                            .height(66.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(text = "интернет", color = TextDim, fontSize = 12.sp)
                    Text(text = "РАДИО ФАНТАСТИКИ", color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)

                    Spacer(Modifier.height(10.dp))
                    // Текущее время МСК
                    val currentTime = remember { mutableStateOf("") }
                    // Keyed on Unit, so the loop starts once when this part enters composition and
                    // is cancelled when it leaves. The text is empty until the first pass runs.
                    LaunchedEffect(Unit) {
                        while (true) {
                            // Asking for the Moscow zone explicitly makes the clock independent of
                            // the device's own time zone.
                            val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"))
                            currentTime.value = String.format("%02d:%02d мск", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                            // Refreshing every 30 seconds means the displayed minute can lag the
                            // real one by up to 30 seconds.
                            delay(30_000)
                        }
                    }
                    Text(currentTime.value, color = AccentPurple, fontSize = 14.sp)
                    Spacer(Modifier.height(5.dp))
                    Text(text = "Сейчас в эфире", color = AccentPurple, fontSize = 12.sp)

                    Spacer(Modifier.height(10.dp))
                    // Название трека + автор + обложка в рамке
                    val frameShape = RoundedCornerShape(10.dp)
                    // Clipping before the border keeps the click ripple inside the same rounded
                    // frame that the border draws.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(frameShape)
                            .border(1.dp, AccentPurple, frameShape)
                            .clickable {
                                // The analytics event reads trackInfo as it was at the last
                                // recomposition, which is the same track the user is looking at.
                                viewModel.showBookDetail()
                                Analytics.bookDetailViewed(trackInfo.title, trackInfo.artist)
                            }
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Error state replaces all the track content but keeps the frame and its
                        // click handler, so the detail overlay can still be opened while the error
                        // shows.
                        if (trackInfo.isError) {
                            // При ошибке — рамка остаётся, внутри сообщение + иконка VPN
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Image(
                                    painter = painterResource(R.drawable.warningvpnpic),
                                    contentDescription = "VPN",
                                    modifier = Modifier.fillMaxWidth().height(80.dp),
                                    contentScale = ContentScale.Fit
                                )
                                Spacer(Modifier.height(8.dp))
                                Text("Нет соединения", color = TextWhite, fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                                Text("Отключите VPN или проверьте интернет",
                                    color = TextDim, fontSize = 11.sp, textAlign = TextAlign.Center)
                            }
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Spacer(Modifier.height(5.dp))
                            Text(
                                trackInfo.title,
                                color = TextWhite,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                trackInfo.artist,
                                color = TextDim,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(8.dp))
                            // An empty coverUrl is turned into a null model so that Coil shows the
                            // fallback painter. The same logo is also the placeholder while
                            // loading and the error image on failure, so the 120dp slot always
                            // shows an image.
                            AsyncImage(
                                model = trackInfo.coverUrl.ifEmpty { null },
                                contentDescription = "Обложка",
                                modifier = Modifier
                                    .size(120.dp)
                                    .clip(RoundedCornerShape(5.dp)),
                                // Дефолтный логотип, пока обложка грузится или обложки нет
                                placeholder = painterResource(R.drawable.rf_logo_v3_200x122),
                                error = painterResource(R.drawable.rf_logo_v3_200x122),
                                fallback = painterResource(R.drawable.rf_logo_v3_200x122),
                                contentScale = ContentScale.Fit
                            )
                            Spacer(Modifier.height(3.dp))
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // Серверное голосование + счётчики
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Лайк (нравится)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Color.Unspecified leaves the drawable's own colours untinted.
                            Icon(
                                painter = painterResource(R.drawable.thumb_up),
                                contentDescription = "Нравится",
                                modifier = Modifier
                                    .size(32.dp)
                                    .clickable {
                                        // A vote of 1 is sent with the same key that loaded the
                                        // counts, so the counts and the vote refer to the same
                                        // track. The analytics event fires on every tap, whatever
                                        // the server result.
                                        viewModel.serverVote(currentTrackKey, 1)
                                        Analytics.liked(trackInfo.title, trackInfo.artist)
                                    },
                                tint = Color.Unspecified
                            )
                            Spacer(Modifier.width(6.dp))
                            // The number is highlighted only when the view model reports that this
                            // user's vote is 1, so the highlight follows the server-side state
                            // rather than the tap itself.
                            Text(
                                text = serverLikes.toString(),
                                color = if (myVote == 1) AccentPurple else TextWhite,
                                fontSize = 15.sp
                            )
                        }
                        // Дизлайк (не нравится)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Mirrors the like control with a vote of -1 and a separate highlight
                            // colour for the count.
                            Icon(
                                painter = painterResource(R.drawable.thumb_down),
                                contentDescription = "Не нравится",
                                modifier = Modifier
                                    .size(32.dp)
                                    .clickable {
                                        viewModel.serverVote(currentTrackKey, -1)
                                        Analytics.disliked(trackInfo.title, trackInfo.artist)
                                    },
                                tint = Color.Unspecified
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = serverDislikes.toString(),
                                color = if (myVote == -1) Color(0xFF4DA8FF) else TextWhite,
                                fontSize = 15.sp
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    // Зона индикатора: при загрузке — текст "загрузка", при воспроизведении — эквалайзер
                    Box(
                        modifier = Modifier.height(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Loading takes priority over playing, so the text shows even if isPlaying
                        // is already true. The box keeps a fixed 20dp height so switching between
                        // the three branches does not shift the layout below it.
                        if (isLoading && mode == "live") {
                            Text(
                                text = "загрузка",
                                color = AccentPurple,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else if (isPlaying && mode == "live") {
                            // 7 вертикальных столбиков с анимацией попеременной высоты
                            EqualizerBars(color = AccentPurple)
                        } else {
                            // A single space keeps one text line of height when there is nothing
                            // to show.
                            Text(" ", color = AccentPurple, fontSize = 16.sp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Слушатели: иконка + число онлайн
                    // Иконка меняется в зависимости от источника данных
                    if (trackInfo.viewers != "0") {
                        // The row is hidden only when viewers is exactly the text "0". The icon
                        // choice depends only on viewersFromPhp and is independent of the number
                        // shown.
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(
                                    if (trackInfo.viewersFromPhp) R.drawable.ic_listeners_live
                                    else R.drawable.ic_listeners_fallback
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(text = trackInfo.viewers, color = TextDim, fontSize = 12.sp)
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    // Выпадающее меню качества LIVE-потока
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The open flag lives only in this composition, so the menu always starts
                        // closed when the screen is recreated.
                        var menuOpen by remember { mutableStateOf(false) }
                        Surface(
                            shape = RoundedCornerShape(20.dp),
                            color = Color.Transparent,
                            modifier = Modifier.clickable { menuOpen = true }
                        ) {
                            Box(
                                modifier = Modifier
                                    .background(
                                        brush = Brush.verticalGradient(colors = listOf(AccentPurpleLight.copy(alpha = 0.9f), AccentPurple, AccentPurple.copy(alpha = 0.7f))),
                                        shape = RoundedCornerShape(20.dp)
                                    )
                                    .padding(horizontal = 20.dp, vertical = 5.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // selectedQuality must be a valid index into RadioApi.streams, or
                                // this lookup throws while composing.
                                Text(
                                    text = RadioApi.streams[selectedQuality].label + "  ▾",
                                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // The menu anchors to the enclosing Box and is shifted 30dp to the right
                        // of that anchor. Dismissing by tapping outside only closes the menu and
                        // leaves the quality unchanged.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            modifier = Modifier.width(122.dp),
                            offset = DpOffset(30.dp, 0.dp)
                        ) {
                            // The menu passes the list position of each stream to
                            // changeLiveQuality, so every choice it offers is a valid index for
                            // the lookup in the label above.
                            RadioApi.streams.forEachIndexed { index, stream ->
                                DropdownMenuItem(
                                    text = { Text(stream.label) },
                                    onClick = {
                                        menuOpen = false
                                        viewModel.changeLiveQuality(index)
                                    }
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        // Модальное окно с полной информацией о треке
        if (showBookDetail) {
            // hideBookDetail is the only close path, and it is called both by the backdrop tap and
            // by the close button.
            BookDetailOverlay(trackInfo = trackInfo) { viewModel.hideBookDetail() }
        }
    }
}

/**
 * Stateless apart from its infinite transition, and it animates only while it stays in
 * composition; the player removes it whenever the station is not playing live.
 */
@Composable
fun EqualizerBars(color: Color, barWidth: Dp = 3.dp) {
    // 7 столбиков с разными множителями высоты — псевдо-эквалайзер.
    // Каждый столбик независимо пульсирует вверх-вниз.
    val multipliers = listOf(1, 2, 4, 7, 4, 2, 1)
    // With the largest multiplier of 7 and the default 3dp, the row is 21dp tall. Bars are aligned
    // to the bottom, so they appear to grow upward.
    val height = multipliers.max() * barWidth
    // One shared transition drives all seven phase animations, so they are created and stopped
    // together.
    val infiniteTransition = rememberInfiniteTransition(label = "eq")
    Row(
        modifier = Modifier.height(height),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The multiplier list is fixed, so the animateFloat calls happen in the same order on
        // every composition and each bar keeps its own animation state.
        multipliers.forEachIndexed { idx, mult ->
            val anim = infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = (2 * Math.PI).toFloat(),
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1500 + idx * 137, easing = LinearEasing)
                ),
                label = "phase$idx"
            )
            // This maps sin from -1..1 to 0.35..1.0, so a bar never falls below 35 percent of its
            // full height. For example, sin of 0 gives 0.675.
            val scale = 0.35f + 0.65f * ((sin(anim.value) + 1f) / 2f)
            // For the outer bars (multiplier 1, 3dp) the lowest height is 1.05dp. The
            // coerceAtLeast below raises it to 2dp so the bar never disappears.
            val barHeight = mult * barWidth * scale
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(barHeight.coerceAtLeast(2.dp))
                    .background(color, RoundedCornerShape(1.dp))
            )
        }
    }
}

// === Модальное окно с полной информацией о треке ===
@Composable
fun BookDetailOverlay(trackInfo: TrackInfo, onDismiss: () -> Unit) {
    // Context is captured during composition for the link buttons. The configuration supplies the
    // screen size in dp, which decides the cover width.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val screenW = configuration.screenWidthDp
    val screenH = configuration.screenHeightDp
    // When the screen is wider than it is tall (landscape), the cover is limited to 300dp so that
    // it leaves vertical room for the text. Otherwise it may be up to 600dp wide.
    val coverMaxW = if (screenW > screenH) 300.dp else 600.dp

    // The full-screen backdrop dims the player and closes the overlay when tapped anywhere outside
    // the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable on the card consumes taps inside it, so they do not reach the
        // backdrop and close the overlay by accident.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clickable {},
            // Тёмный фон модального окна, рамка purple
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1B1B1B)),
            border = BorderStroke(3.dp, AccentPurple)
        ) {
            // The column scrolls on its own, so long lyric or info text stays reachable inside the
            // card's height.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Кнопка «закрыть» сверху — на весь отрезок (Row fillMaxWidth) + End alignment
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The padding is applied after clickable, so the 8dp around the glyph is part
                    // of the tap target.
                    Text(text = "✕",
                        modifier = Modifier
                            .clickable { onDismiss() }
                            .padding(8.dp),
                        color = TextWhite, fontSize = 18.sp)
                }

                // Title and artist are always shown, even when empty. The optional fields further
                // down are shown only when they are non-empty.
                Text(trackInfo.title, color = TextWhite, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(trackInfo.artist, color = Color(0xCCFFFFFF), fontSize = 16.sp)

                // The cover uses FillWidth with wrapContentHeight, so its height follows the
                // image's aspect ratio at the chosen width. Empty URLs fall back to the logo in
                // the same way as on the player.
                Spacer(Modifier.height(16.dp))
                // Обложка (ширина уменьшается в landscape)
                AsyncImage(
                    model = trackInfo.coverUrl.ifEmpty { null },
                    contentDescription = "Обложка",
                    modifier = Modifier
                        .width(coverMaxW)
                        .wrapContentHeight()
                        .clip(RoundedCornerShape(5.dp)),
                    placeholder = painterResource(R.drawable.rf_logo_v3_200x122),
                    error = painterResource(R.drawable.rf_logo_v3_200x122),
                    fallback = painterResource(R.drawable.rf_logo_v3_200x122),
                    contentScale = ContentScale.FillWidth
                )

                Spacer(Modifier.height(16.dp))

                // Альбом
                if (trackInfo.album.isNotEmpty()) {
                    // The album is followed by a colon, to head the lyric text drawn under it.
                    Text("${trackInfo.album}:", color = TextWhite, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                }

                // lyric
                if (trackInfo.lyric.isNotEmpty()) {
                    // The extra line height keeps multi-line lyric text readable.
                    Text(trackInfo.lyric, color = Color(0xCCFFFFFF), fontSize = 14.sp,
                        lineHeight = 20.sp)
                }

                Spacer(Modifier.height(12.dp))

                // The year is shown with a fixed label only when a year is present.
                if (trackInfo.year.isNotEmpty()) {
                    Text("Год публикации: ${trackInfo.year}", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                }

                // The info text is shown without a label, and only when it is non-empty.
                if (trackInfo.info.isNotEmpty()) {
                    Text(trackInfo.info, color = Color(0xCCFFFFFF), fontSize = 13.sp)
                }

                Spacer(Modifier.height(16.dp))

                // Кнопки внешних ссылок
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    if (trackInfo.linkBuy.isNotEmpty()) {
                        // The analytics event is recorded before launching, so a click is counted
                        // even when no app can open the link. ActivityNotFoundException is caught
                        // so that case does not crash the screen.
                        Button(
                            onClick = {
                                Analytics.externalLinkClicked(trackInfo.linkBuy, "buy")
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(trackInfo.linkBuy))
                                try { context.startActivity(i) } catch (_: ActivityNotFoundException) {}
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF532065))
                        ) { Text("Книга на Я.Диске", color = Color.Black) }
                    }
                    // Same launch pattern as the first button, with a different analytics tag and
                    // label.
                    if (trackInfo.linkWeb.isNotEmpty()) {
                        Button(
                            onClick = {
                                Analytics.externalLinkClicked(trackInfo.linkWeb, "author")
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(trackInfo.linkWeb))
                                try { context.startActivity(i) } catch (_: ActivityNotFoundException) {}
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF532065))
                        ) { Text("Автор", color = Color.Black) }
                    }
                }
            }
        }
    }
}

/**
 * Both parts are trimmed, so stray spaces in the metadata do not produce a second key for the same
 * track. Artist comes first, and the "|" separator keeps the two parts apart.
 */
fun trackKey(title: String, artist: String): String = "${artist.trim()}|${title.trim()}"

// Формат секунд в HH:MM:SS
fun formatSec(sec: Long): String {
    // Integer division splits the total into hours, minutes and seconds. For example, 3725 gives
    // h=1, m=2 and s=5.
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // Each field is padded to at least two digits, so 3725 becomes "01:02:05". Hours are not
    // capped: 360000 seconds prints as "100:00:00".
    return String.format("%02d:%02d:%02d", h, m, s)
}
