/*
 * Declares what a player backend offers: loading a path, or a URL with request headers, from a
 * start position, plus transport, speed, looping, surface and listener.
 */
package playback

import android.view.Surface

interface PlayerEngine {
    fun loadPath(path: String, positionMs: Long)
    fun loadUrl(url: String, positionMs: Long, headers: Map<String, String>)
    fun play()
    fun pause()
    fun setListener(listener: PlayerListener)
    fun release()
    fun prepare()
    fun seekTo(positionMs: Long)
    fun setSpeed(speed: Float)
    fun getDuration(): Long
    fun getSpeed(): Float
    fun setSurface(surface: Surface)
    fun stop()
    fun setLoop(isLoop: Boolean)
}
