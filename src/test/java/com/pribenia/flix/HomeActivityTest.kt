/*
 * Robolectric tests of HomeActivity with a saved session. A downloaded m3u_plus playlist must fill
 * the list, the disk cache and the warm cache, and a tapped row starts the player. A failed
 * download keeps cached channels only when the intent asks to preserve them. The theme picker
 * switches between a manual theme and the panel theme.
 */
package com.pribenia.flix

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : PanelTest() {
    private val playlist = "#EXTM3U\n#EXTINF:-1 tvg-id=\"1\",Canal Um\nhttp://tv/1.ts\n#EXTINF:-1,Canal Dois\nhttp://tv/2.ts\n"

    /**
     * Writes the session HomeActivity reads (the mock server as dns, u1/p1) before launch.
     * DownloadIntentConfigurer then applies the preserve choice to the intent.
     */
    private fun startHome(preserve: Boolean): HomeActivity {
        app.getSharedPreferences("login_session", 0).edit()
            .putString("dns", base).putString("username", "u1").putString("password", "p1").commit()
        val intent = Intent(app, HomeActivity::class.java).apply(DownloadIntentConfigurer(preserve))
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    private fun status(activity: HomeActivity) = allViews(activity.window.decorView).filterIsInstance<TextView>()

    @Test
    fun downloadFillsTheListAndBothCachesAndAClickPlays() {
        // Only the exact get.php path for u1/p1 returns the playlist. Every other request gets a
        // 404 from the PanelTest dispatcher.
        answer = { path, _ -> if (path == "/get.php?username=u1&password=p1&type=m3u_plus") playlist else null }
        val activity = startHome(preserve = false)
        waitUntil { activity.canais.size == 2 }
        // The first EXTINF line gives the name "Canal Um", and the line after it gives the URL.
        assertEquals(Channel("Canal Um", "http://tv/1.ts"), activity.canais[0])
        assertEquals(playlist, HomeDiskCache.channelsFile(app, base, "u1").readText())
        // The warm cache is keyed by the base URL and the username joined together.
        assertEquals(activity.canais, HomeWarmCache.channels(base + "u1"))
        val list = allViews(activity.window.decorView).filterIsInstance<ListView>().single()
        shadowOf(list).performItemClick(1)
        assertEquals("http://tv/2.ts", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun failedDownloadKeepsTheCachedListOnlyWithUpdateReason() {
        // The literal "500" makes the mock answer every request with HTTP 500.
        answer = { _, _ -> "500" }
        HomeDiskCache.channelsFile(app, base, "u1").writeText(playlist)
        // With preserve=true, the list written to disk beforehand is loaded and survives the
        // failed refresh.
        val kept = startHome(preserve = true)
        waitUntil { kept.canais.size == 2 }
        waitUntil { status(kept).any { it.text == "Não foi possível atualizar a lista de canais." } }
        assertEquals(2, kept.canais.size)

        // The memory copy is cleared first, so the second launch cannot reuse it. With
        // preserve=false, the disk file is deleted as well.
        HomeWarmCache.clearChannels()
        val fresh = startHome(preserve = false)
        waitUntil { status(fresh).any { it.text == "Não foi possível atualizar a lista de canais." } }
        assertTrue(fresh.canais.isEmpty())
        assertFalse(HomeDiskCache.channelsFile(app, base, "u1").exists())
    }

    @Test
    fun themePickerSetsManualOrPanelTheme() {
        val activity = startHome(preserve = false)
        val button = allViews(activity.window.decorView).filterIsInstance<Button>().single()
        button.performClick()
        // Item 2 selects Premium 3 as a manual theme. Item 0 below returns to automatic mode, and
        // the button is labelled with the panel theme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertFalse(ThemeModeResolver.isAutomatic(activity))
        assertEquals(ThemeModeResolver.THEME_PREMIUM_3, ThemeModeResolver.currentTheme(activity))
        assertEquals("Tema: Premium 3", button.text)
        button.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(ThemeModeResolver.isAutomatic(activity))
        assertEquals("Tema: Do painel (iPear Premium 4)", button.text)
    }
}
