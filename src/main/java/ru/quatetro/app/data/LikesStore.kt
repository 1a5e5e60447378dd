/*
 * Keeps per-track like and dislike counters and the user's own vote in one private
 * SharedPreferences file, under keys built from a prefix and the track key; init must run before
 * any other call.
 */
package ru.quatetro.app.data

import android.content.Context
import android.content.SharedPreferences

object LikesStore {

    private lateinit var prefs: SharedPreferences
    private const val PREFS_NAME = "fantasy_radio_likes"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getLikes(trackKey: String): Int = prefs.getInt("like_$trackKey", 0)
    fun getDislikes(trackKey: String): Int = prefs.getInt("dislike_$trackKey", 0)

    /** Returns +1 (liked), -1 (disliked), or 0 (no vote) for this track */
    fun getUserVote(trackKey: String): Int = prefs.getInt("vote_$trackKey", 0)

    /**
     * Moving from a dislike updates all three keys in one edit: with 4 likes, 2 dislikes and vote
     * -1, like leaves 5 likes, 1 dislike and vote 1; repeating the call changes nothing.
     */
    fun like(trackKey: String) {
        val vote = getUserVote(trackKey)
        if (vote == 1) return  // already liked
        prefs.edit().apply {
            if (vote == -1) putInt("dislike_$trackKey", getDislikes(trackKey) - 1) // undo dislike
            putInt("like_$trackKey", getLikes(trackKey) + 1)
            putInt("vote_$trackKey", 1)
            apply()
        }
    }

    fun dislike(trackKey: String) {
        val vote = getUserVote(trackKey)
        if (vote == -1) return  // already disliked
        prefs.edit().apply {
            if (vote == 1) putInt("like_$trackKey", getLikes(trackKey) - 1)  // undo like
            putInt("dislike_$trackKey", getDislikes(trackKey) + 1)
            putInt("vote_$trackKey", -1)
            apply()
        }
    }
}
