/*
 * Plays one URL from the intent with ExoPlayer. The track selector and buffering depend on whether
 * the path looks live or on demand and whether the device outputs 4K, and the video goes to a
 * SurfaceView or a TextureView. The activity listens to its own player: on the first video decoder
 * failure it tightens the selector to Full HD and prepares again, and any later error is shown as
 * text. The player is released in onDestroy.
 */
package com.pribenia.flix

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

// Reprodução de um canal, com buffers e limites de faixa do TvPlaybackTuner.
class PlayerActivity : Activity(), Player.Listener {
    lateinit var player: ExoPlayer
        private set
    private lateinit var selector: DefaultTrackSelector
    private lateinit var textErro: TextView
    private var live = true
    /**
     * Lets the Full HD fallback happen at most once per activity, so a repeating failure cannot
     * loop.
     */
    private var fallbackAplicado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url").orEmpty()
        val path = Uri.parse(url).path.orEmpty()
        // A path containing /movie/ or /series/ is on demand; any other path, including an empty
        // one, counts as live.
        live = !path.contains("/movie/") && !path.contains("/series/")
        val uhd = TvPlaybackTuner.supports4kOutput(this)
        selector = if (live) {
            TvPlaybackTuner.buildTrackSelector(this, allow4k = uhd)
        } else {
            // For on-demand playback the selector is told up front to force Full HD when 4K output
            // is absent.
            TvPlaybackTuner.buildVod4kTrackSelector(this, forceFullHdFallback = !uhd)
        }
        player = ExoPlayer.Builder(this, TvPlaybackTuner.buildRenderersFactory(this))
            .setLoadControl(TvPlaybackTuner.buildLoadControl(this, forLive = live, forVod4k = !live && uhd))
            .setTrackSelector(selector)
            .build()
        val frame = FrameLayout(this)
        // Uses a SurfaceView when the tuner prefers an HDR-capable surface, else a TextureView;
        // either one sits under the error text in the frame.
        if (TvPlaybackTuner.shouldPreferHdrCapableSurface(this)) {
            frame.addView(SurfaceView(this).also(player::setVideoSurfaceView))
        } else {
            frame.addView(TextureView(this).also(player::setVideoTextureView))
        }
        textErro = TextView(this)
        frame.addView(textErro)
        setContentView(frame)
        // The listener is added before prepare, so early errors reach onPlayerError.
        player.addListener(this)
        player.setMediaItem(MediaItem.fromUri(url))
        player.playWhenReady = true
        player.prepare()
    }

    // Falha do decodificador de vídeo: aplica uma vez o limite Full HD e prepara de novo.
    override fun onPlayerError(error: PlaybackException) {
        if (!fallbackAplicado && TvPlaybackTuner.isVideoDecoderFailure(error)) {
            fallbackAplicado = true
            if (live) TvPlaybackTuner.applyLiveFullHdFallback(selector) else TvPlaybackTuner.applyVodFullHdFallback(selector)
            // Preparing again restarts the same media item with the changed selector;
            // playWhenReady is still true.
            player.prepare()
        } else {
            // Reached on a second failure or on any error that is not a video decoder failure.
            textErro.text = "Erro na reprodução: ${error.errorCodeName}"
        }
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
