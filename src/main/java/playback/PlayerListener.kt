/*
 * Declares the callbacks a player reports through: readiness, buffering, playing state, position,
 * bandwidth, video size, end, and errors by code name.
 */
package playback

interface PlayerListener {
    fun onBandwidth(bytesPerSecond: Long)
    fun onError(errorCodeName: String, message: String)
    fun onEnded()
    fun onReady()
    fun onBuffering()
    fun onBuffered(percent: Int)
    fun onBufferedPosition(positionMs: Long)
    fun onIdle()
    fun onPlayingChanged(isPlaying: Boolean)
    fun onVideoSize(width: Int, height: Int)
    fun onPosition(positionMs: Long)
}
