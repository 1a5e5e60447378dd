package ru.quatetro.app.data

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Track votes and the listener heartbeat on the station's server. This install is identified by a
 * random id kept in its preferences. Never throws: a failed request gives zeros or an empty map.
 */
object VotesApi {

    private const val API_URL = "https://station.example/api/"
    private const val PREFS = "fantasy_radio_votes"
    private const val KEY_INSTALL_ID = "install_id"

    /** init must run first; LikesStore must be initialised before it. */
    private lateinit var installId: String

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        installId = prefs.getString(KEY_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }
    }

    /**
     * Sends this install's vote (+1 like, -1 dislike) for the track; a new vote replaces the old
     * one. Returns the track's counts after it, and keeps the vote in LikesStore once accepted.
     */
    suspend fun vote(trackKey: String, value: Int): VoteCounts = request(VoteCounts(0, 0)) {
        val form = FormBody.Builder()
            .add("install", installId).add("key", trackKey).add("vote", value.toString())
            .build()
        val counts = counts(JSONObject(fetch(Request.Builder().url(url("vote.php")).post(form).build())))
        if (value > 0) LikesStore.like(trackKey) else if (value < 0) LikesStore.dislike(trackKey)
        counts
    }

    suspend fun getVotes(trackKey: String): VoteCounts = request(VoteCounts(0, 0)) {
        counts(JSONObject(get(url("votes.php", "key" to trackKey))))
    }

    /** Counts of every voted track, by track key. */
    suspend fun getAllVotes(): Map<String, VoteCounts> = request(emptyMap()) {
        val json = JSONObject(get(url("all_votes.php")))
        json.keys().asSequence().associateWith { counts(json.getJSONObject(it)) }
    }

    /** This install's own vote for the track: +1, -1, or 0 for none. */
    suspend fun getMyVote(trackKey: String): Int = LikesStore.getUserVote(trackKey)

    /** Reports this listener as active; returns how many listeners were active in the last 5 min. */
    suspend fun heartbeat(): Int = request(0) {
        val form = FormBody.Builder().add("install", installId).build()
        JSONObject(fetch(Request.Builder().url(url("heartbeat.php")).post(form).build())).getInt("active")
    }

    private fun counts(json: JSONObject) = VoteCounts(json.optInt("likes", 0), json.optInt("dislikes", 0))

    private fun url(path: String, vararg query: Pair<String, String>): String =
        API_URL.toHttpUrl().newBuilder().addPathSegment(path)
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build().toString()

    private fun get(url: String) = fetch(Request.Builder().url(url).build())

    private fun fetch(request: Request): String = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        response.body?.string() ?: throw IOException("empty body")
    }

    private suspend fun <T> request(fallback: T, block: () -> T): T = withContext(Dispatchers.IO) {
        try { block() } catch (e: Exception) { fallback }
    }
}
