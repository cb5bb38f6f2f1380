/*
 * Robolectric tests that drive ThemeModeResolver through the application's real home preferences
 * file and check its stored keys and answers. One covers migration of legacy keys and alias
 * normalization; the other covers per-owner panel themes and switching between manual and
 * automatic selection.
 */
package com.pribenia.flix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeModeResolverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = app.getSharedPreferences(ThemeModeResolver.PREF_HOME, 0)

    @Test
    fun legacyKeysAreMigratedAndAliasesNormalized() {
        // Legacy keys are written directly, so the resolver must read them: manual mode, with
        // "premium2" expected back as "premium_2".
        home.edit().putString("theme_mode", "MANUAL").putString("theme_manual", "premium2").commit()
        assertFalse(ThemeModeResolver.isAutomatic(app))
        assertEquals("premium_2", ThemeModeResolver.currentTheme(app))
        // clear() drops the manual keys so only legacy "theme" remains, which should land in panel
        // slot 0 as "classic".
        home.edit().clear().putString("theme", "clássico").commit()
        assertTrue(ThemeModeResolver.isAutomatic(app))
        assertEquals("classic", home.getString(ThemeModeResolver.panelThemeKey(0), null))
        assertFalse(ThemeModeResolver.usesLoginBackground(app))
        assertEquals(ThemeModeResolver.DEFAULT_THEME, ThemeModeResolver.normalize("desconhecido"))
    }

    @Test
    fun panelThemeIsPerOwnerAndManualWinsUntilAutomatic() {
        // A theme saved for owner 3 is not stored under KEY_THEME_API, but owner 0's "premium1"
        // is, stored as "premium".
        ThemeModeResolver.savePanelTheme(app, "premium", 3)
        assertNull(home.getString(ThemeModeResolver.KEY_THEME_API, null))
        ThemeModeResolver.savePanelTheme(app, "premium1", 0)
        assertEquals("premium", home.getString(ThemeModeResolver.KEY_THEME_API, null))
        app.getSharedPreferences("panel_branding", 0).edit().putInt("revendedor_id", 3).commit()
        // With revendedor_id set to 3, saving for owner 7 leaves the current theme at "premium".
        ThemeModeResolver.savePanelTheme(app, "classic", 7)
        assertEquals("premium", ThemeModeResolver.currentTheme(app))
        ThemeModeResolver.setManualTheme(app, "Premium4")
        assertEquals("premium_4", ThemeModeResolver.currentTheme(app))
        ThemeModeResolver.setAutomatic(app)
        assertEquals("Do painel (Premium)", ThemeModeResolver.selectionDisplayName(app))
    }
}
