/*
 * Drives a Media3 MediaController bound to RadioService and exposes every piece of player and
 * screen state as a StateFlow. connectToService must be called first: it stores the application
 * context, refreshes the stream URLs from config and builds the controller asynchronously. It also
 * starts three loops in viewModelScope: track info every 10 s, archive position every 300 ms and a
 * listener heartbeat every 5 minutes. currentMode (null, "live" or "archive") is the shared switch
 * that the playback methods read to decide whether to stop, restart or only adjust the player.
 * Vote, recent-track and archive-info loads are coroutines that each write their result into one
 * or more flows.
 */
package ru.quatetro.app

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.quatetro.app.data.Analytics
import ru.quatetro.app.data.ConfigApi
import ru.quatetro.app.data.RadioApi
import ru.quatetro.app.data.RecentTrack
import ru.quatetro.app.data.SettingsStore
import ru.quatetro.app.data.StreamQuality
import ru.quatetro.app.data.TrackInfo
import ru.quatetro.app.data.VoteCounts
import ru.quatetro.app.data.VotesApi
import ru.quatetro.app.service.RadioService

class RadioViewModel : ViewModel() {

    /**
     * Stays null until the buildAsync future completes, so playback calls made earlier do nothing:
     * toggleLive and toggleArchive return early, and the rest go through ?.let.
     */
    private var mediaController: MediaController? = null
    /**
     * Set in connectToService; until then isVpnActive returns false.
     */
    private var appContext: Context? = null
    /**
     * Holds the running sleep countdown so a new timer or cancelSleepTimer can stop it.
     */
    private var sleepJob: Job? = null
    private var trackVotesJob: Job? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Index into RadioApi.streams, so it must stay within that list's range.
     */
    private val _selectedQuality = MutableStateFlow(0)
    val selectedQuality: StateFlow<Int> = _selectedQuality.asStateFlow()

    private val _trackInfo = MutableStateFlow(TrackInfo())
    val trackInfo: StateFlow<TrackInfo> = _trackInfo.asStateFlow()

    private val _serverLikes = MutableStateFlow(0)
    val serverLikes: StateFlow<Int> = _serverLikes.asStateFlow()

    private val _serverDislikes = MutableStateFlow(0)
    val serverDislikes: StateFlow<Int> = _serverDislikes.asStateFlow()

    private val _myVote = MutableStateFlow(0)
    val myVote: StateFlow<Int> = _myVote.asStateFlow()

    /**
     * Vote counts keyed by track key, replaced as a whole on each loadAllVotes.
     */
    private val _allVotes = MutableStateFlow<Map<String, VoteCounts>>(emptyMap())
    val allVotes: StateFlow<Map<String, VoteCounts>> = _allVotes.asStateFlow()

    private val _activeListeners = MutableStateFlow(0)
    val activeListeners: StateFlow<Int> = _activeListeners.asStateFlow()

    private val _recentTracks = MutableStateFlow<List<RecentTrack>>(emptyList())
    val recentTracks: StateFlow<List<RecentTrack>> = _recentTracks.asStateFlow()

    private val _archiveDate = MutableStateFlow("")
    val archiveDate: StateFlow<String> = _archiveDate.asStateFlow()

    // "live" or "archive"
    private val _currentMode = MutableStateFlow<String?>(null)
    /**
     * Null means nothing is selected. fullStop never resets this flow, so each caller clears it
     * itself.
     */
    val currentMode: StateFlow<String?> = _currentMode.asStateFlow()

    private val _showBookDetail = MutableStateFlow(false)
    val showBookDetail: StateFlow<Boolean> = _showBookDetail.asStateFlow()

    fun showBookDetail() { _showBookDetail.value = true }
    fun hideBookDetail() { _showBookDetail.value = false }

    // Archive player state
    private val _archivePosition = MutableStateFlow(0L)
    val archivePosition: StateFlow<Long> = _archivePosition.asStateFlow()

    private val _archiveDuration = MutableStateFlow(0L)
    val archiveDuration: StateFlow<Long> = _archiveDuration.asStateFlow()

    private val _archiveSpeed = MutableStateFlow(1.0f)
    val archiveSpeed: StateFlow<Float> = _archiveSpeed.asStateFlow()

    // Archive title of currently playing slot
    private val _archiveTitle = MutableStateFlow("")
    val archiveTitle: StateFlow<String> = _archiveTitle.asStateFlow()

    // Index of the selected archive slot, -1 if none
    private val _selectedArchiveSlot = MutableStateFlow(-1)
    val selectedArchiveSlot: StateFlow<Int> = _selectedArchiveSlot.asStateFlow()

    // Full slot titles from API (index -> title)
    private val _archiveTitles = MutableStateFlow<List<String>>(emptyList())
    val archiveTitles: StateFlow<List<String>> = _archiveTitles.asStateFlow()

    // Archive view: true = slot list, false = player
    private val _showArchiveListView = MutableStateFlow(true)
    val showArchiveListView: StateFlow<Boolean> = _showArchiveListView.asStateFlow()

    fun backToArchiveList() { _showArchiveListView.value = true }

    // Sleep timer
    private val _sleepRemaining = MutableStateFlow(0L)
    /**
     * Seconds left on the sleep timer; 0 means no timer is running.
     */
    val sleepRemaining: StateFlow<Long> = _sleepRemaining.asStateFlow()

    /**
     * Cancels any earlier timer first, so only one countdown runs at a time; a zero or negative
     * total leaves the timer off. For example, 1 h 30 min gives totalSec 5400 and reports 90
     * minutes to Analytics. Each loop pass waits a second and decrements; at 0 it stops playback
     * and clears the mode.
     */
    fun startSleepTimer(hours: Int, minutes: Int) {
        val totalSec = hours * 3600L + minutes * 60L
        cancelSleepTimer()
        if (totalSec <= 0) return
        _sleepRemaining.value = totalSec
        Analytics.sleepTimerStarted(hours * 60 + minutes)
        sleepJob = viewModelScope.launch {
            while (_sleepRemaining.value > 0) {
                delay(1000)
                _sleepRemaining.value = _sleepRemaining.value - 1
            }
            // Timer expired — stop playback
            fullStop()
            _currentMode.value = null
        }
    }

    fun cancelSleepTimer() {
        sleepJob?.cancel()
        sleepJob = null
        _sleepRemaining.value = 0L
    }

    /**
     * Copies the persisted value into the flow; setOrientation writes both the flow and the store.
     */
    fun loadOrientation() { _orientationSetting.value = SettingsStore.orientation }

    fun setOrientation(value: Int) {
        _orientationSetting.value = value
        SettingsStore.orientation = value
    }

    private val _orientationSetting = MutableStateFlow(0)
    val orientationSetting: StateFlow<Int> = _orientationSetting.asStateFlow()

    /**
     * Returns true if any network known to ConnectivityManager has VPN transport. It only decides
     * whether a failed track fetch should show an error.
     */
    private fun isVpnActive(): Boolean {
        val ctx = appContext ?: return false
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.allNetworks.any { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    fun connectToService(context: Context) {
        appContext = context.applicationContext

        // Load stream URLs from config, falling back to the current ones
        viewModelScope.launch {
            // Keys "128" and "32aac" map to the two qualities. Missing keys keep the current URLs
            // at indexes 0 and 1, so RadioApi.streams must already hold at least two entries. This
            // runs alongside controller building, so a stream started before it finishes uses the
            // old URLs.
            val config = ConfigApi.load(context)
            val url128 = config.streams["128"] ?: RadioApi.streams[0].url
            val url32aac = config.streams["32aac"] ?: RadioApi.streams[1].url
            RadioApi.streams = listOf(
                StreamQuality("128 кб/с MP3", url128),
                StreamQuality("32 кб/с AAC", url32aac)
            )
        }

        val sessionToken = SessionToken(
            context,
            ComponentName(context, RadioService::class.java)
        )

        val future = MediaController.Builder(context, sessionToken).buildAsync()
        // With directExecutor the listener runs on the thread that completes the future. Because
        // it runs only after completion, get() does not wait, but it throws if the connection
        // failed.
        future.addListener({
            mediaController = future.get()
            mediaController?.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                    _isLoading.value = false
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Loading is true only while buffering, so any other state clears the spinner.
                    _isLoading.value = playbackState == Player.STATE_BUFFERING
                }
            })
            // Syncs with a service that may already be playing before this controller connected.
            _isPlaying.value = mediaController?.isPlaying == true
        }, MoreExecutors.directExecutor())

        // The loops start at once without waiting for the controller; the position loop tolerates
        // a null controller.
        startTrackInfoUpdates()
        startPositionUpdates()
        startHeartbeat()
    }

    /**
     * The first fetch runs immediately, and a null result becomes an error TrackInfo. Polling then
     * repeats every 10 s but is skipped in archive mode. Session metadata is rebuilt only when the
     * title changes or the previous state was an error. If a fetch fails, the last info is kept
     * unless a VPN is active or the current title equals the station name. For example, with title
     * "X" and no VPN, a failed fetch leaves "X" shown.
     */
    private fun startTrackInfoUpdates() {
        viewModelScope.launch {
            val initial = RadioApi.fetchTrackInfo()
            _trackInfo.value = initial ?: TrackInfo(isError = true)
            while (true) {
                delay(10_000)
                if (_currentMode.value != "archive") {
                    val info = RadioApi.fetchTrackInfo()
                    if (info != null) {
                        val trackChanged = info.title != _trackInfo.value.title || _trackInfo.value.isError
                        _trackInfo.value = info
                        if (trackChanged) updateMediaSessionMetadata()
                    } else if (isVpnActive() || _trackInfo.value.title == "Радио Фантастики") {
                        _trackInfo.value = TrackInfo(isError = true)
                    }
                }
            }
        }
    }

    /**
     * The listener count returned by each heartbeat replaces activeListeners; the interval is 5 ×
     * 60 000 = 300 000 ms.
     */
    private fun startHeartbeat() {
        viewModelScope.launch {
            // First heartbeat after 5s
            delay(5_000)
            // Then every 5 minutes
            while (true) {
                _activeListeners.value = VotesApi.heartbeat()
                delay(5 * 60_000)
            }
        }
    }

    /**
     * Position and duration are polled only in archive mode. Duration is coerced to at least 0
     * because the player reports a negative unset value until the length is known.
     */
    private fun startPositionUpdates() {
        viewModelScope.launch {
            delay(300)
            while (true) {
                mediaController?.let {
                    if (_currentMode.value == "archive") {
                        _archivePosition.value = it.currentPosition
                        _archiveDuration.value = it.duration.coerceAtLeast(0)
                    }
                }
                delay(300)
            }
        }
    }

    fun loadRecentTracks() {
        viewModelScope.launch {
            _recentTracks.value = RadioApi.fetchRecentTracks()
        }
    }

    fun loadAllVotes() {
        viewModelScope.launch {
            _allVotes.value = VotesApi.getAllVotes()
        }
    }

    fun loadTrackVotes(trackKey: String) {
        // A load still in flight for the previous track is cancelled, so its counts can't land last.
        trackVotesJob?.cancel()
        trackVotesJob = viewModelScope.launch {
            val counts = VotesApi.getVotes(trackKey)
            _serverLikes.value = counts.likes
            _serverDislikes.value = counts.dislikes
            // This is fetched after the counts in the same job, so cancelling the job can leave
            // the counts updated but myVote unchanged.
            _myVote.value = VotesApi.getMyVote(trackKey)
        }
    }

    fun serverVote(trackKey: String, voteValue: Int) {
        // Optimistic UI: set myVote instantly
        _myVote.value = voteValue
        // Send to server in background
        viewModelScope.launch {
            // The counts returned by the server replace both totals; myVote keeps the optimistic
            // value.
            val counts = VotesApi.vote(trackKey, voteValue)
            _serverLikes.value = counts.likes
            _serverDislikes.value = counts.dislikes
        }
    }

    /**
     * Copies the current media item with fresh title, artist and artwork while keeping its URI. It
     * does nothing without a controller or a current item, and artwork becomes null when coverUrl
     * is empty.
     */
    private fun updateMediaSessionMetadata() {
        val info = _trackInfo.value
        mediaController?.let { controller ->
            val currentItem = controller.currentMediaItem ?: return
            val updated = currentItem.buildUpon()
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(info.title)
                        .setArtist(info.artist)
                        .setStation("Радио Фантастики")
                        .setArtworkUri(if (info.coverUrl.isNotEmpty()) Uri.parse(info.coverUrl) else null)
                        .build()
                )
                .build()
            controller.replaceMediaItem(controller.currentMediaItemIndex, updated)
        }
    }

    /**
     * isPlaying is cleared directly instead of waiting for the listener callback; callers reset
     * currentMode themselves.
     */
    private fun fullStop() {
        mediaController?.let { it.stop(); it.clearMediaItems() }
        _isPlaying.value = false
    }

    /**
     * There are three cases. Playing live stops everything. Archive mode stops and zeroes the
     * archive position, but does not start live, so a second tap is needed. Otherwise, with no
     * mode or live paused, the live stream restarts at the selected quality.
     */
    fun toggleLive() {
        val controller = mediaController ?: return
        if (_currentMode.value == "live" && controller.isPlaying) {
            fullStop()
            _currentMode.value = null
            Analytics.streamStopped()
        } else {
            if (_currentMode.value == "archive") {
                fullStop()
                _currentMode.value = null
                _archivePosition.value = 0
                _archiveDuration.value = 0
            } else {
                // Reset speed in case archive was playing at non-1.0
                controller.setPlaybackSpeed(1.0f)
                _currentMode.value = "live"
                startLiveStream(_selectedQuality.value)
                Analytics.streamStarted(RadioApi.streams[_selectedQuality.value].label)
            }
        }
    }

    /**
     * setMediaItem replaces the whole queue. The item carries the current track info as metadata
     * and a default LiveConfiguration. isLoading is set here and later cleared by the player
     * listener.
     */
    private fun startLiveStream(qualityIndex: Int) {
        _isLoading.value = true
        val quality = RadioApi.streams[qualityIndex]
        val info = _trackInfo.value
        val mediaItem = MediaItem.Builder()
            .setUri(quality.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(info.title)
                    .setArtist(info.artist)
                    .setStation("Радио Фантастики")
                    .setArtworkUri(if (info.coverUrl.isNotEmpty()) Uri.parse(info.coverUrl) else null)
                    .setIsPlayable(true)
                    .build()
            )
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder().build()
            )
            .build()
        mediaController?.let {
            it.setMediaItem(mediaItem)
            it.setPlaybackSpeed(1.0f)
            it.prepare()
            it.play()
        }
    }

    /**
     * The label lookup runs unconditionally, so the index must be valid. Outside live mode the
     * choice is only stored for the next toggleLive.
     */
    fun changeLiveQuality(qualityIndex: Int) {
        _selectedQuality.value = qualityIndex
        Analytics.qualityChanged(RadioApi.streams[qualityIndex].label)
        if (_currentMode.value == "live") {
            startLiveStream(qualityIndex)
        }
    }

    /**
     * In archive mode this toggles pause and play. From live it stops and clears the mode without
     * starting an archive slot, which only selectArchiveSlot does. With no mode it does nothing.
     */
    fun toggleArchive() {
        val controller = mediaController ?: return
        if (_currentMode.value == "archive") {
            if (controller.isPlaying) { controller.pause(); Analytics.archivePaused() } else controller.play()
        } else {
            if (_currentMode.value == "live") { fullStop(); _currentMode.value = null }
        }
    }

    fun selectArchiveSlot(slotIndex: Int) {
        // The explicit stop is skipped only when not in archive mode and the same slot index is
        // chosen again. startArchive runs in every case and replaces the media item anyway.
        val needReload = _currentMode.value == "archive" || _selectedArchiveSlot.value != slotIndex
        if (needReload) {
            mediaController?.let {
                it.stop()
                it.clearMediaItems()
            }
        }
        _currentMode.value = "archive"
        _showArchiveListView.value = false
        startArchive(slotIndex)
    }

    /**
     * slotIndex must be a valid index into RadioApi.archiveSlots. The API title at the same index
     * wins over slot.label, which is the fallback while the titles are not loaded. The stored
     * archive speed is reapplied to the new item.
     */
    private fun startArchive(slotIndex: Int) {
        _selectedArchiveSlot.value = slotIndex
        _isLoading.value = true
        _archivePosition.value = 0
        _archiveDuration.value = 0
        val slot = RadioApi.archiveSlots[slotIndex]
        val titles = _archiveTitles.value
        val title = if (slotIndex in titles.indices) titles[slotIndex] else slot.label
        _archiveTitle.value = title
        Analytics.archiveStarted(slot.label)
        val mediaItem = MediaItem.Builder()
            .setUri(slot.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist("Радио Фантастики — Архив")
                    .build()
            )
            .build()
        mediaController?.let {
            it.setMediaItem(mediaItem)
            it.setPlaybackSpeed(_archiveSpeed.value)
            it.prepare()
            it.play()
        }
    }

    fun seekArchiveTo(positionMs: Long) {
        // Updating the flow at once saves the UI from waiting up to 300 ms for the next poll.
        mediaController?.seekTo(positionMs)
        _archivePosition.value = positionMs
    }

    /**
     * The speed is always stored, but applied now only in archive mode. Otherwise it takes effect
     * on the next startArchive, and live playback forces 1.0.
     */
    fun setArchiveSpeed(speed: Float) {
        _archiveSpeed.value = speed
        if (_currentMode.value == "archive") {
            mediaController?.setPlaybackSpeed(speed)
        }
    }

    fun loadArchiveDate() {
        viewModelScope.launch {
            // The pair's first value is the archive date string and the second is the list of slot
            // titles indexed like archiveSlots.
            val info = RadioApi.fetchArchiveInfo()
            _archiveDate.value = info.first
            _archiveTitles.value = info.second
        }
    }

    override fun onCleared() {
        // Releasing the controller disconnects from the session; the polling loops stop because
        // viewModelScope is cancelled when the ViewModel is cleared.
        mediaController?.release()
        super.onCleared()
    }
}
