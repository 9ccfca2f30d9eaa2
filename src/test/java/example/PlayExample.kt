/*
 * Drives the engine under Robolectric against one media source: it attaches an echoing EventLog,
 * loads, prepares and plays, then steps the clock until the media ends or fails.
 */
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.EventLog
import player.ExoPlayerEngine
import player.advanceUntil

// Plays the file or URL named by -Dmedia as an app would, printing each event.
@RunWith(RobolectricTestRunner::class)
class PlayExample {
    @Test
    fun play() {
        val media = System.getProperty("media")
        val log = EventLog(echo = true)
        val engine = ExoPlayerEngine.createEngine(RuntimeEnvironment.getApplication())
        engine.setListener(log.listener)
        // A prefix check, so both http and https go through loadUrl, and anything else is treated
        // as a local path.
        if (media.startsWith("http")) {
            engine.loadUrl(media, 0, mapOf("User-Agent" to "PlayExample"))
        } else {
            engine.loadPath(media, 0)
        }
        engine.prepare()
        engine.play()
        // Up to 60,000 steps, 600 s of looper time, stopping at the first end or error.
        advanceUntil(60_000) { log.has("onEnded") || log.has("onError") }
        engine.release()
    }
}
