/*
 * Classifies the device for panel requests: it returns "tv" when the current UI mode type is
 * television or the package manager reports the leanback feature, and "mobile" otherwise.
 */
package com.vellenix.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

// Tipo de aparelho enviado ao painel: "tv" ou "mobile".
object DeviceFormFactor {
    fun type(context: Context): String {
        val uiMode = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
        val tv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return if (tv) "tv" else "mobile"
    }
}
