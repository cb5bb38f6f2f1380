/*
 * Stores a reseller's panel branding: the owner id, app name and logo URL go into the
 * panel_branding preferences, and a non-blank theme is passed to ThemeModeResolver under that same
 * owner id.
 */
package com.vellenix.android

import android.content.Context
import com.pribenia.flix.ThemeModeResolver
import org.json.JSONObject

// Guarda a marca do revendedor vinda do painel e o tema do painel desse revendedor.
object PanelBrandingManager {
    fun saveFromJson(context: Context, json: JSONObject) {
        // owner_id is preferred over revendedor_id, and a missing value gives 0. A negative id is
        // raised to 0, so -3 is stored as 0.
        val owner = json.optInt("owner_id", json.optInt("revendedor_id", 0)).coerceAtLeast(0)
        context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
            .edit()
            .putInt("revendedor_id", owner)
            .putString("app_name", json.optString("app_name"))
            .putString("logo_url", json.optString("logo_url"))
            .apply()
        val theme = json.optString("theme").trim()
        if (theme.isNotBlank()) ThemeModeResolver.savePanelTheme(context, theme, owner)
    }
}
