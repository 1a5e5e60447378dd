package ru.quatetro.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import ru.quatetro.app.service.RadioService

/** The station stand-in (stubs/station) that the pom starts for the test run: its data folder. */
object Station {
    val data = File(System.getProperty("station.data", "target/station"))

    /** Writes what https://HOST/PATH serves. */
    fun put(url: String, body: String) = put(url, body.toByteArray())

    fun put(url: String, body: ByteArray) {
        val f = file(url)
        f.parentFile.mkdirs()
        f.writeBytes(body)
    }

    /** Empties the data folder, so no test sees another's files. */
    fun clear() { data.listFiles()?.forEach { it.deleteRecursively() } }

    /** From now on the host answers nothing: each connection drops (clear() brings it back). */
    fun down(host: String) = File(data, "$host.down").writeText("")

    /** A call to the stand-in's API as another install (or a check of what it answers). */
    fun api(path: String, vararg form: Pair<String, String>): JSONObject {
        val c = URL("https://station.example/api/$path").openConnection() as HttpURLConnection
        if (form.isNotEmpty()) {
            c.doOutput = true
            c.outputStream.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** "STATUS HOST PATH | USER-AGENT", one line per request served so far. */
    fun requests(): List<String> = File(data, "requests.log").let { if (it.exists()) it.readLines() else emptyList() }

    fun awaitUp() {
        val until = System.currentTimeMillis() + 60_000
        while (true) {
            try { Socket("127.0.0.1", 443).close(); return } catch (e: Exception) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(200)
            }
        }
    }

    /** The file that https://HOST/PATH is served from. */
    fun file(url: String) = File(data, url.removePrefix("https://"))
}

/**
 * Starts MainActivity as the launcher does (QuateTroApp is already created by then). Binding
 * RadioService is the host's part: Robolectric binds only what it is handed.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    Station.awaitUp()
    val context = ApplicationProvider.getApplicationContext<Application>()
    val cn = ComponentName(context, RadioService::class.java)
    // media3 keeps sessions in a static registry: the previous run's service goes first.
    serviceController?.destroy()
    serviceController = Robolectric.buildService(RadioService::class.java).create()
    radioService = serviceController!!.get()
    shadowOf(context).setComponentNameAndServiceForBindService(
        cn, radioService.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn))
    )
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return ActivityScenario.launch<MainActivity>(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        .also { scenarios += it }
}

private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes what the test started, so no activity, view model or session outlives it: their late
 * answers would otherwise land in the next test.
 */
fun closeApp() {
    scenarios.forEach { it.close() }
    scenarios.clear()
    serviceController?.destroy()
    serviceController = null
}

/** The service that launchApp handed to the app's MediaController. */
lateinit var radioService: RadioService
private var serviceController: ServiceController<RadioService>? = null

fun ActivityScenario<MainActivity>.viewModel(): RadioViewModel {
    lateinit var vm: RadioViewModel
    onActivity { vm = ViewModelProvider(it)[RadioViewModel::class.java] }
    return vm
}

/** Lets the main looper's clock run on, so the view model's delays come due. */
fun ComposeTestRule.advance(duration: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration)
    waitForIdle()
}

/** Waits for a condition, running the main looper meanwhile (answers come back through it). */
fun ComposeTestRule.await(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < until) { "condition not met in 20 s" }
        Thread.sleep(50)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    await { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring))[0]
}

/** The 86 dp round play button over the navbar: it has no text, so it is found by size. */
fun ComposeTestRule.roundButton(): SemanticsNodeInteraction = onNode(
    SemanticsMatcher("86 dp clickable") { node ->
        node.config.contains(SemanticsActions.OnClick) &&
            node.size.width == with(node.layoutInfo.density) { 86.dp.roundToPx() }
    }
)

/** The player inside RadioService, which the app drives through its MediaController. */
fun servicePlayer(): Player = radioService.sessions.single().player

/** Waits until the view model's MediaController has connected to RadioService. */
fun ComposeTestRule.awaitController(vm: RadioViewModel) = await {
    RadioViewModel::class.java.getDeclaredField("mediaController").apply { isAccessible = true }.get(vm) != null
}

/**
 * Audio decoding is the device's part: a pass-through decoder for audio/mpeg. Then ExoPlayer
 * plays the silent MP3s below.
 */
fun registerMp3Decoder() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
    ShadowMediaCodec.addDecoder("mp3-decoder", ShadowMediaCodec.CodecConfig(10000, 10000) { i, o -> o.put(i) })
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("mp3-decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
            .build()
    )
}

/**
 * Silent MPEG-1 Layer III, 128 kb/s, 44.1 kHz mono, about 38.3 frames a second. The padding bit
 * makes each frame 418 bytes, so the pass-through decoder hands on whole 16-bit samples.
 */
fun mp3(seconds: Int): ByteArray {
    val frame = ByteArray(418).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x92.toByte(); it[3] = 0xC4.toByte() }
    val frames = seconds * 44100 / 1152
    return ByteArray(frames * frame.size).also { out -> repeat(frames) { frame.copyInto(out, it * frame.size) } }
}
