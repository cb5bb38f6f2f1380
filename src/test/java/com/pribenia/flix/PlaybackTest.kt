/*
 * Robolectric tests of playback tuning. TvPlaybackTuner load controls must start playback at
 * buffer sizes set by the mode (live, 4K VOD, default, warm) and by the device class. Only some
 * video decoder error codes count as decoder failures. PlayerActivity on a live URL applies live
 * limits and raises the bitrate cap after a decoder failure.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets the low-RAM flag and memory class that the ActivityManager shadow reports.
     */
    private fun device(lowRam: Boolean, memoryClass: Int = 512) {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        am.setIsLowRamDevice(lowRam)
        am.setMemoryClass(memoryClass)
    }

    // Smallest buffer (ms, in steps of 100) with which playback may start.
    private fun startBufferMs(control: DefaultLoadControl): Int = (1..200).first { step ->
        control.shouldStartPlayback(
            LoadControl.Parameters(
                PlayerId.UNSET, Timeline.EMPTY, MediaSource.MediaPeriodId(Any()), 0, step * 100_000L, 1f, true, false,
                C.TIME_UNSET, C.TIME_UNSET
            )
        )
    } * 100

    /**
     * Results come in the order live, 4K VOD, default, warm.
     */
    private fun startBuffers() = listOf(
        TvPlaybackTuner.buildLoadControl(app, forLive = true),
        TvPlaybackTuner.buildLoadControl(app, forVod4k = true),
        TvPlaybackTuner.buildLoadControl(app),
        TvPlaybackTuner.buildLoadControl(app, forWarm = true)
    ).map(::startBufferMs)

    @Test
    fun bufferSizesFollowTheModeAndTheDevice() {
        device(lowRam = false)
        // Each value is the first step whose buffered duration of step × 100,000 µs lets playback
        // start; step 10 is 1,000,000 µs, reported as 1000. Low RAM, memory class 256, or a
        // detected fireTv each lower the first three values, while warm stays at 500.
        assertEquals(listOf(1000, 3000, 2000, 500), startBuffers())
        device(lowRam = true)
        assertEquals(listOf(800, 2500, 1500, 500), startBuffers())
        device(lowRam = false, memoryClass = 256)
        assertEquals(listOf(800, 2500, 1500, 500), startBuffers())
        device(lowRam = false)
        // With this manufacturer and model set, detect reports fireTv.
        ShadowBuild.setManufacturer("Amazon")
        ShadowBuild.setModel("AFTMM")
        assertTrue(TvPerformanceProfiles.detect(app).fireTv)
        assertEquals(listOf(800, 2500, 1500, 500), startBuffers())
    }

    @Test
    fun onlyVideoDecoderErrorCodesCountAsDecoderFailures() {
        // Codes 3999 to 4008 plus a network error code; only 4001 to 4006 may count as decoder
        // failures.
        val codes = (3999..4008) + PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        val failures = codes.filter { TvPlaybackTuner.isVideoDecoderFailure(PlaybackException("x", null, it)) }
        assertEquals((4001..4006).toList(), failures)
    }

    @Test
    fun liveChannelUsesLiveLimitsAndADecoderFailureAppliesFullHdOnce() {
        device(lowRam = false)
        val intent = Intent(app, PlayerActivity::class.java).putExtra("url", "http://127.0.0.1:9/live/u/p/1.ts")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val parameters = { (activity.player.trackSelector as DefaultTrackSelector).parameters }
        // Before any error, the live limits cap width at 1920 and bitrate at 25,000,000.
        assertEquals(1920, parameters().maxVideoWidth)
        assertEquals(25_000_000, parameters().maxVideoBitrate)
        // One decoder-init failure raises the bitrate cap to 30,000,000 and leaves the activity
        // running.
        activity.onPlayerError(PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        assertEquals(30_000_000, parameters().maxVideoBitrate)
        assertFalse(activity.isFinishing)
    }
}
