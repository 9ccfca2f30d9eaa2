/*
 * Tests ExoPlayerEngine under Robolectric by calling PlayerEngine methods and checking the strings
 * EventLog records from PlayerListener callbacks. A local HttpServer serves a WAV clip and three
 * small manifests from memory and keeps each request's headers, so network loads, headers and HTTP
 * errors can be checked. Time moves only through advanceUntil, so each test follows a call that
 * starts work with advanceUntil or await. A shadow H.264 decoder is registered before each test so
 * video can be decoded.
 */
package player

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import playback.PlayerListener
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

// Records each event reported to its listener, with its values.
class EventLog(echo: Boolean = false) {
    /**
     * Each entry is the method name followed by its arguments, joined with spaces, such as
     * onVideoSize 64 48 or onPlayingChanged true.
     */
    val events = mutableListOf<String>()
    /**
     * A dynamic proxy routes every PlayerListener method through one handler, so any callback is
     * logged without listing them.
     */
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerListener::class.java)) { _, method, args ->
        val event = (listOf(method.name) + args.orEmpty()).joinToString(" ")
        events += event
        if (echo) println(event)
    } as PlayerListener

    /**
     * A prefix match: has("onBuffered") would also match onBufferedPosition, so tests add a
     * trailing space where they need the exact name.
     */
    fun has(event: String) = events.any { it.startsWith(event) }

    /**
     * Waits up to the default 3000 steps, 30 s of looper time, then fails with the event name as
     * the message if it never came.
     */
    fun await(event: String) {
        advanceUntil { has(event) }
        assertTrue(event, has(event))
    }
}

// ExoPlayer moves as the main looper's clock is advanced, 10 ms a step; its loaders need real time too.
fun advanceUntil(steps: Int = 3000, done: () -> Boolean = { false }) {
    repeat(steps) {
        // The condition is checked before each step, so one that is already true costs no time.
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The real sleep lets loader threads, which the looper clock does not drive, make progress
        // between steps.
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExoPlayerEngineTest {
    /**
     * Relative paths, resolved against the working directory.
     */
    private val clip = "src/test/resources/clip.wav"
    private val video = "src/test/resources/video.mp4"
    private val log = EventLog()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh log, engine and server,
     * with the listener attached before any load.
     */
    private val engine = ExoPlayerEngine.createEngine(RuntimeEnvironment.getApplication()).apply { setListener(log.listener) }
    /**
     * Bodies by request path, and each manifest describes 2 s: one 2 s HLS segment closed by
     * EXT-X-ENDLIST, a DASH PT2S, and a Smooth Streaming Duration of 20000000 in its default 100
     * ns units.
     */
    private val served = mapOf(
        "/clip.wav" to File(clip).readBytes(),
        "/a.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\na\n#EXT-X-ENDLIST".toByteArray(),
        "/a.mpd" to """<MPD mediaPresentationDuration="PT2S"><Period><AdaptationSet><Representation/></AdaptationSet></Period></MPD>""".toByteArray(),
        "/a.ism/Manifest" to """<SmoothStreamingMedia MajorVersion="2" MinorVersion="0" Duration="20000000"><StreamIndex Type="audio" Url="a"><c d="20000000"/></StreamIndex></SmoothStreamingMedia>""".toByteArray(),
    )
    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<com.sun.net.httpserver.Headers>()
    /**
     * Port 0 lets the system pick a free port, and url reads back the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders
            // Unknown paths get an empty body and a 404, which reportsErrors relies on.
            val body = served[exchange.requestURI.path] ?: ByteArray(0)
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong())
            exchange.responseBody.use {
                // Flushing first sends the status and headers, so the pause falls between them and
                // the body.
                it.flush()
                Thread.sleep(50) // the bandwidth meter measures only transfers that take simulated time
                it.write(body)
            }
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    // The device's part: a passthrough H.264 decoder.
    @Before
    fun addVideoDecoder() {
        // Advertises video/avc in the codec list; the name avc ties this entry to the decoder
        // registered below.
        val capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 48))
            .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(capabilities).build())
        // Input and output buffers of 100,000 bytes each; the callback copies each input buffer to
        // the output unchanged.
        ShadowMediaCodec.addDecoder("avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
    }

    @After
    fun tearDown() {
        // Runs after releaseEndsEvents too, which has already released, so a second release must
        // not fail.
        engine.release()
        server.stop(0)
    }

    @Test
    fun playsLocalFileToItsEnd() {
        engine.loadPath(clip, 0)
        engine.prepare()
        engine.play()
        log.await("onEnded")
        // The clip is 1 s long, reported in milliseconds.
        assertEquals(1000, engine.getDuration())
        for (event in listOf("onPlayingChanged true", "onPosition", "onBuffering", "onBuffered ", "onBufferedPosition", "onIdle")) {
            // indexOfFirst gives -1 for a missing event, which falls outside the range, so each
            // event must occur at least once before onEnded.
            assertTrue(event, log.events.indexOfFirst { it.startsWith(event) } in 0 until log.events.indexOf("onEnded"))
        }
    }

    @Test
    fun showsVideoOnSurface() {
        engine.setSurface(Surface(SurfaceTexture(0)))
        engine.loadPath(video, 0)
        engine.prepare()
        log.await("onReady")
        assertTrue(log.has("onVideoSize 64 48"))
        // play was never called, so reaching ready must not run the video to its end.
        assertFalse(log.has("onEnded"))
    }

    @Test
    fun streamsUrlWithHeaders() {
        // The user agent key is given in lower case, yet the value must reach the server as its
        // User-Agent.
        engine.loadUrl(url("/clip.wav"), 0, mapOf("user-agent" to "Agent/1", "X-Token" to "secret"))
        engine.prepare()
        engine.play()
        log.await("onEnded")
        assertEquals("Agent/1", requests[0].getFirst("User-Agent"))
        assertEquals("secret", requests[0].getFirst("X-Token"))
        // A decimal Long starts with 0 only when it is 0, so this needs at least one bandwidth
        // report and no report of zero.
        assertTrue(log.has("onBandwidth") && !log.has("onBandwidth 0"))
        // Cleared so that requests[0] below is the first request of the second load.
        requests.clear()
        engine.loadUrl(url("/clip.wav"), 0, emptyMap())
        engine.prepare()
        advanceUntil { requests.isNotEmpty() }
        // With no headers given, the expected user agent is ExoPlayer.
        assertEquals("ExoPlayer", requests[0].getFirst("User-Agent"))
    }

    @Test
    fun picksStreamFormatFromUrl() {
        for (path in listOf("/a.m3u8", "/a.mpd", "/a.ism/Manifest")) {
            // The same engine is reloaded for each URL, and only the path tells the formats apart.
            engine.loadUrl(url(path), 0, emptyMap())
            engine.prepare()
            // Waits only for a duration, so segments need not load; the MPD lists none.
            advanceUntil { engine.getDuration() > 0 }
            assertEquals(path, 2000, engine.getDuration())
        }
    }

    @Test
    fun controlsPlayback() {
        engine.loadPath(video, 0)
        engine.prepare()
        // One simulated second after prepare alone must not start playback.
        advanceUntil(100)
        assertFalse(log.has("onPlayingChanged true"))
        engine.play()
        log.await("onPlayingChanged true")
        engine.pause()
        log.await("onPlayingChanged false")
        engine.seekTo(800)
        // While paused, the seek must be reported as the new position.
        log.await("onPosition 800")
        engine.setSpeed(2f)
        engine.seekTo(0)
        engine.play()
        advanceUntil(70) // 1 s takes 100 steps at speed 1
        // At speed 2 the 1 s video needs about 50 steps, within the 70 taken.
        assertTrue(log.has("onEnded"))
        // Cleared so the looping check sees only the events from here on.
        log.events.clear()
        engine.setLoop(true)
        engine.seekTo(0)
        engine.play()
        // 200 steps are 2 s of clock, at least two passes of the 1 s video at speed 1 or 2.
        advanceUntil(200)
        assertFalse(log.has("onEnded"))
    }

    @Test
    fun reportsErrors() {
        engine.loadPath("missing.wav", 0)
        engine.prepare()
        log.await("onError ERROR_CODE_IO_FILE_NOT_FOUND")
        // The server answers this path with a 404, and the engine is reused after the first error.
        engine.loadUrl(url("/missing.wav"), 0, emptyMap())
        engine.prepare()
        log.await("onError ERROR_CODE_IO_BAD_HTTP_STATUS")
    }

    @Test
    fun releaseEndsEvents() {
        // Released before any load, then 2 s of clock: no callback may arrive, not even onIdle.
        engine.release()
        advanceUntil(200)
        assertTrue(log.events.isEmpty())
    }
}
