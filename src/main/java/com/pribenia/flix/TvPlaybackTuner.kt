/*
 * Builds and adjusts Media3 ExoPlayer parts for TV playback. buildLoadControl picks buffer
 * durations and a byte target from the playback kind and from whether the device counts as low on
 * memory. The track-selector builders and the apply methods share one set of text and adaptation
 * rules. They differ only in the video caps: 4K with no bitrate limit, or 1920x1080. The apply
 * methods change an existing selector in place, so a caller can move between 4K and Full HD limits
 * without rebuilding the player. The display checks read the default display and report false on
 * any error.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.Context
import android.view.Display
import android.view.WindowManager
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlin.math.max
import kotlin.math.min

/**
 * Android TV playback tuning: buffer sizes, track selection limits and renderer settings.
 */
object TvPlaybackTuner {

    /**
     * This is true if the system reports low RAM, the per-app memory class is 256 MB or less, or
     * the detected profile has its fireTv flag set. Any exception also yields true, so an unknown
     * device gets the smaller buffers.
     */
    private fun isLowRamDevice(context: Context): Boolean {
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val profile = TvPerformanceProfiles.detect(context)
            am.isLowRamDevice || am.memoryClass <= 256 || profile.fireTv
        }.getOrDefault(true)
    }

    fun buildLoadControl(
        context: Context,
        forLive: Boolean = false,
        forWarm: Boolean = false,
        forVod4k: Boolean = false
    ): DefaultLoadControl {
        val low = isLowRamDevice(context)
        // The first matching branch wins: forWarm beats everything, and forVod4k beats forLive.
        // Each row is minBuffer, maxBuffer, bufferForPlayback and bufferForPlaybackAfterRebuffer,
        // in ms. For example, live on a low device buffers 2 to 8 s, starts after 0.8 s and
        // resumes after 1.8 s. Keep the last two values of a row at or below the first, and the
        // first at or below the second, or the builder rejects them.
        val buffers = when {
            forWarm -> intArrayOf(900, 3_000, 500, 900)
            forVod4k && low -> intArrayOf(8_000, 32_000, 2_500, 5_000)
            forVod4k -> intArrayOf(12_000, 48_000, 3_000, 6_000)
            forLive && low -> intArrayOf(2_000, 8_000, 800, 1_800)
            forLive -> intArrayOf(2_500, 10_000, 1_000, 2_200)
            low -> intArrayOf(4_000, 16_000, 1_500, 3_500)
            else -> intArrayOf(6_000, 24_000, 2_000, 4_500)
        }

        // -1 leaves the byte target unset, so only devices that are not low get the size computed
        // from the selected tracks. Low devices get a hard target: 6 MiB when warming, 40 MiB for
        // 4K VOD that is not live, and 24 MiB otherwise. That includes forVod4k with forLive,
        // which still uses the 4K buffer row.
        val targetBytes = when {
            !low -> -1
            forWarm -> 6 * 1024 * 1024
            forVod4k && !forLive -> 40 * 1024 * 1024
            else -> 24 * 1024 * 1024
        }

        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                buffers[0],
                buffers[1],
                buffers[2],
                buffers[3]
            )
            .setTargetBufferBytes(targetBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * General track selector; [allow4k] switches between 4K and Full HD limits.
     */
    fun buildTrackSelector(
        context: Context,
        subtitlesEnabled: Boolean = false,
        allow4k: Boolean = true
    ): DefaultTrackSelector {
        val selector = DefaultTrackSelector(context)
        // Without 4K the caps are 1920x1080 and 25 Mbps. With 4K the bitrate is left unbounded.
        val maxWidth = if (allow4k) 4096 else 1920
        val maxHeight = if (allow4k) 2160 else 1080
        val maxBitrate = if (allow4k) Int.MAX_VALUE else 25_000_000

        // Text tracks are off unless subtitles are enabled. Portuguese is preferred, and text with
        // an undetermined language is not chosen. Both exceed flags are false, so when no video
        // track fits the caps or the decoder, no over-limit track is picked instead. The viewport
        // is the physical display size, and orientation changes are allowed.
        selector.setParameters(
            selector.buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setExceedVideoConstraintsIfNecessary(false)
                .setForceHighestSupportedBitrate(false)
                .setTunnelingEnabled(false)
                .setViewportSizeToPhysicalDisplaySize(context, true)
                .setMaxVideoBitrate(maxBitrate)
                .setMaxVideoSize(maxWidth, maxHeight)
                .build()
        )
        return selector
    }

    /**
     * Dedicated TV selector for 4K VOD/Series playback. With [forceFullHdFallback]
     * the selection is capped at Full HD and 30 Mbps.
     */
    fun buildVod4kTrackSelector(
        context: Context,
        subtitlesEnabled: Boolean = false,
        forceFullHdFallback: Boolean = false
    ): DefaultTrackSelector {
        val selector = DefaultTrackSelector(context)
        // The Full HD fallback here caps bitrate at 30 Mbps, not the 25 Mbps used by
        // buildTrackSelector.
        val allow4k = !forceFullHdFallback
        val maxWidth = if (allow4k) 4096 else 1920
        val maxHeight = if (allow4k) 2160 else 1080
        val maxBitrate = if (allow4k) Int.MAX_VALUE else 30_000_000

        selector.setParameters(
            selector.buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setExceedVideoConstraintsIfNecessary(false)
                .setForceHighestSupportedBitrate(false)
                .setTunnelingEnabled(false)
                .setViewportSizeToPhysicalDisplaySize(context, true)
                .setMaxVideoBitrate(maxBitrate)
                .setMaxVideoSize(maxWidth, maxHeight)
                .build()
        )
        return selector
    }

    /**
     * A null selector is a no-op. Errors are swallowed, leaving the previous parameters in place.
     * Parameters not set here, such as the viewport, carry over from the selector's current values
     * through buildUponParameters.
     */
    fun applyLive4kProfile(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        if (selector == null) return
        runCatching {
            selector.setParameters(
                selector.buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setMaxVideoSize(4096, 2160)
                    .build()
            )
        }
    }

    fun applyVod4kProfile(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        // VOD uses exactly the live 4K limits.
        applyLive4kProfile(selector, subtitlesEnabled)
    }

    fun applyVodFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        applyFullHdFallback(selector, subtitlesEnabled)
    }

    fun applyLiveFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        applyFullHdFallback(selector, subtitlesEnabled)
    }

    /**
     * This applies the same caps as the buildVod4kTrackSelector fallback: 1920x1080 and 30 Mbps.
     * Null and error handling match applyLive4kProfile.
     */
    private fun applyFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean) {
        if (selector == null) return
        runCatching {
            selector.setParameters(
                selector.buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setMaxVideoBitrate(30_000_000)
                    .setMaxVideoSize(1920, 1080)
                    .build()
            )
        }
    }

    fun buildRenderersFactory(context: Context): DefaultRenderersFactory {
        return DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            // Platform MediaCodec renderers only; extension renderers are disabled.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
    }

    fun shouldPreferHdrCapableSurface(context: Context): Boolean {
        // A 4K display without HDR still returns true.
        return supportsHdrOutput(context) || supports4kOutput(context)
    }

    fun supportsHdrOutput(context: Context): Boolean {
        return runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display: Display? = wm?.defaultDisplay
            if (display == null) {
                false
            } else {
                // The display counts as HDR-capable when it reports at least one HDR type. A
                // missing window service or display gives false.
                display.hdrCapabilities.supportedHdrTypes.isNotEmpty()
            }
        }.getOrDefault(false)
    }

    fun supports4kOutput(context: Context): Boolean {
        return runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display: Display? = wm?.defaultDisplay
            val modes = display?.supportedModes.orEmpty()
            modes.any { mode ->
                val w = max(mode.physicalWidth, mode.physicalHeight)
                val h = min(mode.physicalWidth, mode.physicalHeight)
                w >= 3840 && h >= 2160
            }
        }.getOrDefault(false)
    }

    /** Detects video decoder failures (the decoder error codes, 4001 to 4006). */
    fun isVideoDecoderFailure(error: PlaybackException): Boolean {
        // Only these decoder codes return true. Network, source and renderer-agnostic errors
        // return false.
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> true
            else -> false
        }
    }
}
