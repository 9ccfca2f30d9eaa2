/*
 * Wraps an ExoPlayer instance behind the PlayerEngine interface, building a media source for a
 * local path or an HTTP URL according to the URI's inferred content type. Player.Listener
 * callbacks and a bandwidth analytics listener forward events to a single PlayerListener. The
 * Runnable side polls position and buffer figures on a Handler that setListener starts. A load
 * call replaces the current media, and prepare then readies it without starting playback. release
 * clears the handler and listener, so the polling loop stops reposting and no further events reach
 * the old listener.
 */
package player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import playback.Headers
import playback.PlayerEngine
import playback.PlayerListener

class ExoPlayerEngine(private val context: Context) : Player.Listener, PlayerEngine, Runnable {
    companion object {
        fun createEngine(context: Context): PlayerEngine {
            return ExoPlayerEngine(context)
        }
    }

    /**
     * Arguments are min buffer, max buffer, buffer before first playback and buffer after a
     * rebuffer. Min and max are both 600000 ms (10 minutes), so loading keeps filling up to ten
     * minutes ahead, while playback may start or resume once 1000 ms is buffered.
     */
    private val player: ExoPlayer =
        ExoPlayer.Builder(context)
            .setLoadControl(
                DefaultLoadControl.Builder().setBufferDurationsMs(10 * 60 * 1000, 10 * 60 * 1000, 1000, 1000)
                    .build()
            )
            .build()

    /**
     * Cached so that getSpeed returns the last value passed to setSpeed rather than reading it
     * back from the player.
     */
    private var speed = 1f
    private var listener: PlayerListener? = null
    /**
     * Drives the run polling loop; null means no further reposts.
     */
    private var handler: Handler? = null

    init {
        player.clearVideoSurface()
        player.addListener(this)
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                // The estimate is in bits per second, so dividing by C.BITS_PER_BYTE (8) reports
                // bytes per second, e.g. 8000000 becomes 1000000.
                listener?.onBandwidth(bitrateEstimate / C.BITS_PER_BYTE)
            }
        })
    }

    /**
     * DASH, HLS and SmoothStreaming get their adaptive sources, and any other type falls back to
     * progressive playback. For DASH and SmoothStreaming, the manifest is loaded through a
     * DefaultDataSource factory that wraps the given one.
     */
    private fun createMediaSource(uri: Uri, dataSource: DataSource.Factory, context: Context): MediaSource {
        return when (Util.inferContentType(uri)) {
            C.TYPE_DASH -> DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSource), DefaultDataSource.Factory(context, dataSource))
                .createMediaSource(MediaItem.fromUri(uri))
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSource)
                .createMediaSource(MediaItem.fromUri(uri))
            C.TYPE_SS -> SsMediaSource.Factory(DefaultSsChunkSource.Factory(dataSource), DefaultDataSource.Factory(context, dataSource))
                .createMediaSource(MediaItem.fromUri(uri))
            else -> ProgressiveMediaSource.Factory(dataSource)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }

    /**
     * The old media is dropped first. The seek is recorded before prepare, so playback starts at
     * positionMs once the caller prepares.
     */
    override fun loadPath(path: String, positionMs: Long) {
        resetPlayer()
        val dataSource = FileDataSource.Factory()
        val uri = Uri.parse(path)
        val mediaSource = createMediaSource(uri, dataSource, context)
        player.setMediaSource(mediaSource)
        player.seekTo(positionMs)
    }

    private fun resetPlayer() {
        player.stop()
        player.clearMediaItems()
    }

    override fun loadUrl(url: String, positionMs: Long, headers: Map<String, String>) {
        resetPlayer()

        // The user agent header goes to the factory, all other headers become default request properties.
        var userAgent = "ExoPlayer"
        val requestProperties = mutableMapOf<String, String>()

        // If no header is a user agent, "ExoPlayer" is kept. If several match, the last one
        // iterated wins.
        for (header in headers) {
            if (Headers.isUserAgentKey(header.key)) {
                userAgent = header.value
            } else {
                requestProperties[header.key] = header.value
            }
        }
        // Cross-protocol redirects let http and https redirect into each other, and POST is kept
        // on 302 responses instead of being turned into GET.
        val dataSource =
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
                .setDefaultRequestProperties(requestProperties)

        val uri = Uri.parse(url)

        val mediaSource = createMediaSource(uri, dataSource, context)
        player.setMediaSource(mediaSource)

        player.seekTo(positionMs)
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    /**
     * Earlier callbacks are removed so that two polling loops never run at once. The no-argument
     * Handler binds to the calling thread's Looper, so this must be called on a Looper thread, and
     * run executes there.
     */
    override fun setListener(listener: PlayerListener) {
        this.listener = listener
        handler?.removeCallbacks(this)
        handler = Handler()
        handler?.post(this)
    }

    override fun release() {
        // The handler is cleared before stopping, so a pending run does not repost itself, and the
        // listener is cleared so that stop produces no callbacks.
        this.handler = null
        listener = null
        player.clearVideoSurface()
        player.setVideoSurface(null)
        player.stop()
        player.release()
    }

    override fun prepare() {
        // Playback must be started explicitly with play.
        player.setPlayWhenReady(false)
        player.prepare()
    }

    override fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    override fun setSpeed(speed: Float) {
        this.speed = speed
        player.setPlaybackSpeed(this.speed)
    }

    /**
     * ExoPlayer returns C.TIME_UNSET while the duration is unknown.
     */
    override fun getDuration(): Long = player.getDuration()

    override fun getSpeed(): Float = speed

    override fun setSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun stop() {
        player.stop()
    }

    override fun setLoop(isLoop: Boolean) {
        // REPEAT_MODE_ONE replays only the current item.
        player.setRepeatMode(if (isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF)
    }

    override fun onPlayerError(error: PlaybackException) {
        // A null message becomes the string "null".
        listener?.onError(error.errorCodeName, error.message.toString())
    }

    override fun onRenderedFirstFrame() {
        listener?.onReady()
    }

    override fun onPlaybackStateChanged(state: Int) {
        // While buffering, the listener also receives the current buffered percentage and
        // position.
        when (state) {
            Player.STATE_ENDED -> {
                listener?.onEnded()
            }
            Player.STATE_BUFFERING -> {
                listener?.onBuffering()
                listener?.onBuffered(player.getBufferedPercentage())
                listener?.onBufferedPosition(player.getBufferedPosition())
            }
        }
        // onIdle fires for every state except buffering, so ENDED sends onEnded followed by
        // onIdle, and READY and IDLE send only onIdle.
        if (state != Player.STATE_BUFFERING) {
            listener?.onIdle()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        listener?.onPlayingChanged(isPlaying)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        listener?.onVideoSize(videoSize.width, videoSize.height)
    }

    // Reports progress every 500 ms until the handler is cleared on release.
    override fun run() {
        // Each pass reads the player on the handler's thread and reports position, buffered
        // percentage and buffered position.
        listener?.onPosition(player.getCurrentPosition())
        listener?.onBuffered(player.getBufferedPercentage())
        listener?.onBufferedPosition(player.getBufferedPosition())
        this.handler?.postDelayed(this, 500)
    }
}
