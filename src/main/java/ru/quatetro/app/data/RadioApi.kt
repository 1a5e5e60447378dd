/*
 * Fetches live station data over HTTP through one shared OkHttp client and also hands out fixed
 * image, stream and archive URLs. Each suspend fetch function moves to the IO dispatcher, makes a
 * blocking call, and turns any caught exception into null, an empty list or an empty pair instead
 * of throwing. fetchTrackInfo calls fetchListenersTotal inside its own work, so each track refresh
 * makes two requests. Both XML readers parse through newDocumentBuilder, which turns off external
 * entities and DTD loading where the parser allows it.
 */
package ru.quatetro.app.data

import java.io.StringReader
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xml.sax.InputSource

/** HTTP-запросы к серверу радиостанции */
object RadioApi {

    /**
     * Connect and read time out after 10 seconds each. The header is set in a network interceptor,
     * so every request that goes out over the network carries this User-Agent.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addNetworkInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "StationApp/AndroidApp")
                    .build()
            )
        })
        .build()

    // ── Константы ────────────────────────────────────────────────────────────
    private const val LISTENERS_URL = "https://station.example/api/all_listeners_radio.php"
    private const val BG_NORMAL     = "https://station.example/img/bg_norm.jpg"
    private const val BG_WARP       = "https://station.example/img/bg_hov.png"
    private const val LOGO_URL      = "https://station.example/img/logo_V3-200x122_nobgr.png"
    /**
     * The cover file name from the track JSON field pics is appended to this prefix.
     */
    private const val COVERS_BASE   = "https://station.example/pictures/"

    fun bgNormalUrl() = BG_NORMAL
    fun bgWarpUrl()   = BG_WARP
    fun logoUrl()     = LOGO_URL

    // ── Потоки (статические, статуса не проверяем) ────────────────────────────
    var streams = listOf(
        StreamQuality("128 кб/с MP3", "https://myradio24.org/55699"),
        StreamQuality("32 кб/с AAC",  "https://myradio24.org/55699_32")
    )

    // ── Слоты архива ─────────────────────────────────────────────────────────
    val archiveSlots = listOf(
        ArchiveSlot("01:00–03:00 Дневной сеанс",        "https://station.example/arhiv/01-Station_archive.mp3"),
        ArchiveSlot("04:00–06:00 Зарубежная фантастика", "https://station.example/arhiv/04-Station_archive.mp3"),
        ArchiveSlot("07:00–09:00 Русская фантастика",    "https://station.example/arhiv/07-Station_archive.mp3"),
        ArchiveSlot("10:00–12:00 Приключения и путешествия", "https://station.example/arhiv/10-Station_archive.mp3"),
        ArchiveSlot("13:00–15:00 Дневной сеанс",        "https://station.example/arhiv/13-Station_archive.mp3"),
        ArchiveSlot("16:00–18:00 Зарубежная фантастика", "https://station.example/arhiv/16-Station_archive.mp3"),
        ArchiveSlot("19:00–21:00 Русская фантастика",    "https://station.example/arhiv/19-Station_archive.mp3"),
        ArchiveSlot("22:00–00:00 Следствие идёт",        "https://station.example/arhiv/22-Station_archive.mp3"),
    )

    // ── Слушатели ────────────────────────────────────────────────────────────
    suspend fun fetchListenersTotal(): String? = withContext(Dispatchers.IO) {
        try {
            // The millisecond timestamp gives each request a distinct URL, so a cache cannot
            // answer with an older reply.
            val url = "$LISTENERS_URL?t=${System.currentTimeMillis()}"
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            // The body is not read on this path, so the response is closed here by hand.
            if (response.code != 200) {
                response.close()
                return@withContext null
            }
            val text = response.body?.string() ?: return@withContext null
            // берём последнюю строку ответа, похожую на JSON-объект
            val json = text.lines()
                .map { it.trim() }
                .lastOrNull { it.startsWith("{") && it.endsWith("}") }
                ?: return@withContext null
            // A missing all_sources_ok flag counts as false, so the whole count is rejected.
            val obj = JSONObject(json)
            if (!obj.optBoolean("all_sources_ok", false)) return@withContext null
            // A count of zero, a negative count or a missing count all give null. The caller then
            // falls back to its own figure.
            val total = obj.optInt("listeners", 0)
            if (total > 0) total.toString() else null
        } catch (e: Exception) { null }
    }

    // ── Инфо о текущем треке ─────────────────────────────────────────────────
    suspend fun fetchTrackInfo(): TrackInfo? = withContext(Dispatchers.IO) {
        // The status code is not checked here. A body that is not JSON makes JSONObject throw, and
        // the catch returns null.
        try {
            val t = System.currentTimeMillis()
            val response = client.newCall(Request.Builder().url("https://station.example/infost.json?t=$t").build()).execute()
            val text = response.body?.string() ?: return@withContext null
            val obj = JSONObject(text)

            // A missing key decodes from an empty string. Percent escapes and plus signs are
            // decoded, so "Star%20Wars+II" becomes "Star Wars II". A malformed escape throws, and
            // the whole call returns null.
            fun decode(key: String) = URLDecoder.decode(obj.optString(key, ""), "UTF-8")
            val title   = decode("title")
            val artist  = decode("artist")
            val album   = decode("album")
            // HTML is stripped only after URL decoding, because the tags are percent-encoded in
            // the raw JSON.
            val lyric   = stripHtml(decode("lyric"))
            val info    = stripHtml(decode("info"))
            // These fields are used exactly as received, without URL decoding.
            val year    = obj.optString("year", "")
            val pics    = obj.optString("pics", "")
            val buycd   = obj.optString("link_buycd", "")
            val linkWeb = obj.optString("link_web", "")

            val viewers   = obj.optJSONObject("viewers")
            // A missing viewers object or current field gives "0".
            val localListeners = viewers?.optString("current", "0") ?: "0"
            // Falls back to viewers.current when the total can't be fetched; viewersFromPhp is
            // true only when it was.
            val fetchedTotal   = fetchListenersTotal()
            val listeners      = fetchedTotal ?: localListeners

            // An empty title or artist is replaced by a placeholder. The cover URL is left empty
            // when pics is empty.
            TrackInfo(
                title        = title.ifEmpty { "Прямой эфир" },
                artist       = artist.ifEmpty { "Интернет-станция" },
                album        = album,
                lyric        = lyric,
                info         = info,
                year         = year,
                pics         = pics,
                coverUrl     = if (pics.isNotEmpty()) COVERS_BASE + pics else "",
                linkBuy      = buycd,
                linkWeb      = linkWeb,
                viewers      = listeners,
                viewersFromPhp = fetchedTotal != null
            )
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    // ── Последние треки ───────────────────────────────────────────────────────
    suspend fun fetchRecentTracks(): List<RecentTrack> = withContext(Dispatchers.IO) {
        try {
            val response = client.newCall(Request.Builder().url("https://station.example/playlistjson.xml").build()).execute()
            // The whole body is URL-decoded before XML parsing. A missing body gives an empty list
            // without parsing.
            val xml = URLDecoder.decode(response.body?.string() ?: return@withContext emptyList(), "UTF-8")
            parseRecentTracks(xml)
        } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }

    // ── Расписание архива ─────────────────────────────────────────────────────
    suspend fun fetchArchiveInfo(): Pair<String, List<String>> = withContext(Dispatchers.IO) {
        try {
            val response = client.newCall(Request.Builder().url("https://station.example/raspisanie.xml").build()).execute()
            val xml = response.body?.string() ?: return@withContext Pair("", emptyList())
            val doc = newDocumentBuilder()
                .parse(InputSource(StringReader(xml)))
            val dataNodes  = doc.getElementsByTagName("DATA")
            val titleNodes = doc.getElementsByTagName("TITLE")
            // The caption is the text of the first DATA element, or empty if there is none.
            val caption = if (dataNodes.length > 0) dataNodes.item(0).textContent ?: "" else ""
            // Only odd positions are kept. With six TITLE elements, items 1, 3 and 5 become the
            // slots.
            val slots   = (0 until titleNodes.length)
                .filter { it % 2 == 1 }
                .map { titleNodes.item(it).textContent ?: "" }
            Pair(caption, slots)
        } catch (e: Exception) { Pair("", emptyList()) }
    }

    // ── Парсинг XML последних треков ─────────────────────────────────────────
    private fun parseRecentTracks(xml: String): List<RecentTrack> {
        // timeMap sums the seconds for each author. fullMap keeps one raw data string per author.
        // Both are filled at the same time for a new author, so checking either map gives the same
        // answer.
        val result   = mutableListOf<RecentTrack>()
        val timeMap  = mutableMapOf<String, Int>()
        val fullMap  = mutableMapOf<String, String>()
        // Any exception in the loop happens before result is filled, so the catch then returns an
        // empty list. Data, author and time nodes are matched by index.
        return try {
            val doc = newDocumentBuilder()
                .parse(InputSource(StringReader(xml)))
            val dataNodes   = doc.getElementsByTagName("data")
            val authorNodes = doc.getElementsByTagName("atauthor")
            val timeNodes   = doc.getElementsByTagName("time")
            // The loop walks from the last entry back to the first. So fullMap keeps the data of
            // each author's highest-index entry, and timeMap records authors in order of that
            // entry, from highest to lowest.
            for (i in dataNodes.length - 1 downTo 0) {
                val data   = dataNodes.item(i).textContent ?: ""
                val author = authorNodes.item(i).textContent ?: ""
                val time   = timeNodes.item(i).textContent  ?: "00:00"
                // An entry whose author contains this text is left out of both maps.
                if (author.contains("РАДИО ФАНТАСТИКИ")) continue
                if (!timeMap.containsKey(author)) fullMap[author] = data
                // Time is read as minutes:seconds, so "03:25" gives 205. A part that is missing or
                // not numeric counts as 0.
                val parts = time.split(":")
                val sec   = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
                            (parts.getOrNull(1)?.toIntOrNull() ?: 0)
                timeMap[author] = (timeMap[author] ?: 0) + sec
            }
            // If the data string is longer than 11 characters, the part from index 11 on is
            // zero-padded to 8 characters, so "9:05:00" becomes "09:05:00". A shorter string is
            // kept whole, and a missing entry gives "".
            timeMap.entries.forEach { (artist, total) ->
                val time = fullMap[artist]?.let { ft ->
                    if (ft.length > 11) ft.substring(11).padStart(8, '0') else ft
                } ?: ""
                // Totals of an hour or more get an hour part, so 3725 becomes "1ч:02:05". Shorter
                // totals show as minutes:seconds, so 205 becomes "03:25".
                val duration = if (total > 3599) {
                    val h = total / 3600
                    val m = (total % 3600) / 60
                    val s = total % 60
                    "${h}ч:%02d:%02d".format(m, s)
                } else "%02d:%02d".format(total / 60, total % 60)
                result += RecentTrack(time, artist, duration)
            }
            // Reversing puts the authors in order of their last entry, from lowest index to
            // highest.
            result.reversed()
        } catch (e: Exception) { e.printStackTrace(); result.reversed() }
    }

    private fun newDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        // Each feature is set on its own, so a parser that rejects one feature still receives the
        // others.
        listOf(
            "http://xml.org/sax/features/external-general-entities" to false,
            "http://xml.org/sax/features/external-parameter-entities" to false,
            "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false
        ).forEach { (feature, value) ->
            try {
                factory.setFeature(feature, value)
            } catch (e: ParserConfigurationException) {
                // парсер не поддерживает эту возможность
            }
        }
        // The factory settings apply to the builder made here. Each call builds a new factory and
        // builder.
        return factory.newDocumentBuilder()
    }

    /**
     * Line breaks are turned into newlines before the general tag removal would erase them. Since
     * &amp; is decoded last, "&amp;nbsp;" ends as "&nbsp;", not a space.
     */
    private fun stripHtml(s: String) = s
        .replace(Regex("<br\\s*/?>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .trim()
}
