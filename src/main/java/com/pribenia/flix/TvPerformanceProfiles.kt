/*
 * Builds a Profile whose fireTv flag is true when the device matches the manufacturer and model
 * test or declares the fire_tv system feature.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Build

// Reconhece aparelhos com perfil de desempenho próprio (Amazon Fire TV).
object TvPerformanceProfiles {
    class Profile(val fireTv: Boolean)

    fun detect(context: Context): Profile = Profile(
        Build.MANUFACTURER.equals("Amazon", ignoreCase = true) && Build.MODEL.startsWith("AFT") ||
            context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    )
}
