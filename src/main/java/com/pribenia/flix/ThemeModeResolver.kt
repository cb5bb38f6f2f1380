/*
 * Stores and resolves the app theme in the "home_cache" preferences file. In auto mode the theme
 * is the panel theme saved for the current owner; in manual mode it is the theme the user picked.
 * Every public reader calls ensureSelectorMigration first. That call rewrites the mode and manual
 * keys once and pushes the resolved theme into the warm and disk caches. The setters set the
 * migration flag themselves, so migration can never overwrite a fresh choice. Owner 0 also mirrors
 * panel writes into the older global keys and falls back to them on read, and every value passes
 * through normalize.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Theme selector persisted in SharedPreferences: either the panel (server) theme in
 * automatic mode or a theme picked manually by the user.
 */
object ThemeModeResolver {
    const val KEY_THEME_MODE = "theme_mode" // auto | manual
    const val KEY_THEME_API = "theme_api" // server-selected theme, global fallback/current cache
    // API multi-owner: key específica por revendedor.
    // Owner 0 também grava e lê a chave legada.
    fun panelThemeKey(ownerId: Int): String = "theme_api_owner_${ownerId.coerceAtLeast(0)}"
    const val KEY_THEME_MANUAL = "theme_manual"
    const val PREF_HOME = "home_cache"
    /**
     * Once this flag is true, ensureSelectorMigration returns at once. setManualTheme and
     * setAutomatic also set it.
     */
    private const val KEY_SELECTOR_MIGRATION = "home_theme_selector_v1"

    const val THEME_PREMIUM_3 = "premium_3"
    const val THEME_PREMIUM_2 = "premium_2"
    const val THEME_PREMIUM = "premium"
    const val THEME_CLASSIC = "classic"

    /**
     * normalize maps every unrecognized, blank or null value to this theme, and it heads
     * selectableThemes.
     */
    const val DEFAULT_THEME = "premium_4"
    val selectableThemes: List<String> = listOf(DEFAULT_THEME, THEME_PREMIUM_3, THEME_PREMIUM_2, THEME_PREMIUM, THEME_CLASSIC)

    /**
     * The id comes from a separate preferences file. A negative id, a missing key or any thrown
     * error all resolve to owner 0, the owner that shares the legacy keys.
     */
    fun currentOwner(context: Context): Int {
        return try {
            context.applicationContext
                .getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
                .coerceAtLeast(0)
        } catch (_: Throwable) {
            0
        }
    }

    private fun readPanelThemeRaw(context: Context, ownerId: Int = currentOwner(context)): String? {
        val prefs = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        val key = panelThemeKey(ownerId)
        // The contains check separates an owner with its own stored key from one with none. Only
        // owner 0 then falls back to KEY_THEME_API and then to "theme". Any other owner gets null,
        // which normalize turns into the default theme.
        return if (prefs.contains(key)) {
            prefs.getString(key, null)
        } else {
            if (ownerId == 0) prefs.getString(KEY_THEME_API, prefs.getString("theme", null)) else null
        }
    }

    @JvmOverloads
    fun savePanelTheme(context: Context, theme: String, ownerId: Int = currentOwner(context)): String {
        val owner = ownerId.coerceAtLeast(0)
        val normalized = normalize(theme)
        context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putString(panelThemeKey(owner), normalized)
            .putLong("time", System.currentTimeMillis())
            .apply {
                if (owner == 0) putString(KEY_THEME_API, normalized).putString("theme", normalized)
            }
            .apply()
        return normalized
    }

    /**
     * One-time migration of the stored theme mode and manual theme, run before the first read.
     */
    fun ensureSelectorMigration(context: Context) {
        val prefs = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SELECTOR_MIGRATION, false)) return

        val legacyOwner = currentOwner(context)
        val mode = prefs.getString(KEY_THEME_MODE, null)?.trim()?.lowercase(Locale.US)
        val manual = prefs.getString(KEY_THEME_MANUAL, null)?.trim().orEmpty()
        // Manual mode survives migration only with a non-blank manual theme. For example, mode "
        // Manual " with an empty manual value migrates to auto.
        val hasManualPreference = mode == "manual" && manual.isNotBlank()
        val resolvedMode = if (hasManualPreference) "manual" else "auto"
        val currentPanelTheme = normalize(if (hasManualPreference) manual else readPanelThemeRaw(context, legacyOwner))

        prefs.edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, resolvedMode)
            .putString(KEY_THEME_MANUAL, if (manual.isNotBlank()) normalize(manual) else DEFAULT_THEME)
            .apply()

        // In auto mode the panel theme is written back in normalized form under the owner key.
        // This moves a value found only in the legacy keys into the per-owner slot.
        if (!hasManualPreference) {
            savePanelTheme(context, currentPanelTheme, legacyOwner)
        }

        if (resolvedMode == "auto") {
            // Cache failures are swallowed; the migration flag is already written, so it is not
            // retried.
            runCatching { HomeWarmCache.putThemeApi(currentPanelTheme) }
        } else {
            runCatching { HomeWarmCache.putTheme(currentPanelTheme) }
        }
        runCatching { HomeDiskCache.saveTheme(context, currentPanelTheme) }
    }

    fun currentTheme(context: Context): String {
        ensureSelectorMigration(context)
        val prefs = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        // Any stored mode other than exactly "manual" is read as auto here.
        val mode = prefs.getString(KEY_THEME_MODE, "auto") ?: "auto"
        val theme = if (mode == "manual") {
            prefs.getString(KEY_THEME_MANUAL, DEFAULT_THEME)
        } else {
            readPanelThemeRaw(context)
        }
        return normalize(theme)
    }

    fun isAutomatic(context: Context): Boolean {
        ensureSelectorMigration(context)
        // A missing mode key counts as automatic.
        return context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, "auto") == "auto"
    }

    fun panelTheme(context: Context): String {
        ensureSelectorMigration(context)
        return normalize(readPanelThemeRaw(context))
    }

    fun selectionDisplayName(context: Context): String {
        return if (isAutomatic(context)) {
            "Do painel (${displayName(panelTheme(context))})"
        } else {
            displayName(currentTheme(context))
        }
    }

    fun setManualTheme(context: Context, theme: String) {
        val normalized = normalize(theme)
        // Setting the flag here keeps a later first read from running migration and replacing this
        // choice.
        context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, "manual")
            .putString(KEY_THEME_MANUAL, normalized)
            .putLong("time", System.currentTimeMillis())
            .apply()
        runCatching { HomeWarmCache.putTheme(normalized) }
        runCatching { HomeDiskCache.saveTheme(context, normalized) }
    }

    fun setAutomatic(context: Context) {
        // The stored manual theme is left in place; only the mode switches, so currentTheme reads
        // the panel theme from now on.
        context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, "auto")
            .putLong("time", System.currentTimeMillis())
            .apply()
        runCatching { HomeWarmCache.clearExpired() }
    }

    /**
     * Input is normalized first, so aliases such as "premium4" get the same label. The else branch
     * is reached only for classic.
     */
    fun displayName(theme: String): String = when (normalize(theme)) {
        "premium_4" -> "iPear Premium 4"
        THEME_PREMIUM_3 -> "Premium 3"
        THEME_PREMIUM_2 -> "Premium 2"
        THEME_PREMIUM -> "Premium"
        else -> "Classic"
    }

    fun isGoogleTv(context: Context): Boolean {
        return false
    }

    fun isPremium4(context: Context): Boolean = currentTheme(context) == "premium_4"

    /**
     * Matching is trimmed and case-insensitive. For example, " Premium2 " gives "premium_2", and
     * "premium_1" gives "premium". null, "" and any unknown name give DEFAULT_THEME.
     */
    fun normalize(raw: String?): String {
        val value = raw?.trim().orEmpty()
        return when {
            value.equals("premium_4", ignoreCase = true) || value.equals("premium4", ignoreCase = true) -> "premium_4"
            value.equals(THEME_PREMIUM_3, ignoreCase = true) || value.equals("premium3", ignoreCase = true) -> THEME_PREMIUM_3
            value.equals(THEME_PREMIUM_2, ignoreCase = true) || value.equals("premium2", ignoreCase = true) -> THEME_PREMIUM_2
            value.equals(THEME_PREMIUM, ignoreCase = true) || value.equals("premium_1", ignoreCase = true) || value.equals("premium1", ignoreCase = true) -> THEME_PREMIUM
            value.equals(THEME_CLASSIC, ignoreCase = true) || value.equals("classico", ignoreCase = true) || value.equals("clássico", ignoreCase = true) -> THEME_CLASSIC
            else -> DEFAULT_THEME
        }
    }

    /**
     * Every theme except classic shows the login background, including the default that unknown
     * values resolve to.
     */
    fun usesLoginBackground(context: Context): Boolean = currentTheme(context) != THEME_CLASSIC
}
