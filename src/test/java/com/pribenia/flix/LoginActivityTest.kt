/*
 * Robolectric tests of LoginActivity against the mock panel. The config reply sets the flags,
 * branding, renew gate, theme and QR, and a non-ok config changes nothing. A username/password
 * login picks the DNS whose player_api accepts the pair and opens Home. Login errors unlock the
 * buttons, a failed test login is retried, and a session younger than 24 hours skips the login
 * screen.
 */
package com.pribenia.flix

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : PanelTest() {
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    @Test
    fun configAnswerSetsFlagsBrandingRenewGateAndQr() {
        // Only the config request gets this reply. mac_lookup and every other request get a 404.
        answer = { _, form ->
            if (form["action"] == "config") {
                """{"status":"ok","test_button_enabled":0,"can_auto_trial":true,"owner_id":9,"renew_button_enabled":0,
                   "theme":"premium2","app_name":"Flix","qrcode_payload":"https://wa.me/55"}"""
            } else null
        }
        val activity = startLogin()
        // The visible QR image shows that the UI-thread part of PanelConfigRequest has run.
        waitUntil { activity.imageQr.visibility == View.VISIBLE }
        val config = sent("action", "config").single()
        // The MAC is sent as six upper-case hex pairs separated by colons.
        assertTrue(config["mac"]!!.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertEquals("mobile", config["device_type"])
        // test_button_enabled 0 hides the button, and can_auto_trial alone turns on the auto-MAC
        // flag.
        assertEquals(View.GONE, activity.btnTestarGratis.visibility)
        assertTrue(activity.autoMacTestEnabledFromPanel)
        assertNotNull(activity.imageQr.drawable)
        assertEquals(9, prefs("panel_branding").getInt("revendedor_id", 0))
        // The panel theme "premium2" is stored as "premium_2" under the key for owner 9.
        assertEquals("premium_2", prefs(ThemeModeResolver.PREF_HOME).getString(ThemeModeResolver.panelThemeKey(9), null))
        assertFalse(prefs("renew_feature_gate").getBoolean("enabled_owner_9", true))
    }

    @Test
    fun nonOkConfigChangesNothing() {
        answer = { _, form -> if (form["action"] == "config") """{"status":"error","test_button_enabled":0,"owner_id":9}""" else null }
        val activity = startLogin()
        // Both requests must have been sent. The sleep and the extra looper pass let any late UI
        // update land before the checks.
        waitUntil { sent("action", "mac_lookup").isNotEmpty() && sent("action", "config").isNotEmpty() }
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(View.VISIBLE, activity.btnTestarGratis.visibility)
        assertTrue(activity.testEnabledFromPanel)
        assertFalse(prefs("panel_branding").contains("revendedor_id"))
    }

    @Test
    fun goodPairPicksTheAcceptingDnsSavesSessionAndOpensHome() {
        HomeDiskCache.channelsFile(app, "$base/good", "ana").writeText("#EXTM3U\n")
        answer = { path, form ->
            when {
                // This case is checked first: the validation request carries dns_selected and
                // returns t2, which must replace t1.
                form["dns_selected"] != null -> """{"status":"ok","session_token":"t2"}"""
                // The servers are bad (with a leading space), good and blank. Only good's
                // player_api answers auth 1.
                form["login_type"] == "normal" && form["password"] == "pw" ->
                    """{"status":"ok","servers":[{"name":"A","dns":" $base/bad/"},{"name":"B","dns":"$base/good/"},{"name":"C","dns":" "}],
                       "session_token":"t1","vencimento":"2027-01-01","revendedor_id":5,"revenda_logo_url":"L"}"""
                path.startsWith("/good/player_api.php?username=ana&password=pw") -> """{"user_info":{"auth":1}}"""
                path.startsWith("/bad/player_api.php") -> """{"user_info":{"auth":0}}"""
                else -> null
            }
        }
        val activity = startLogin()
        activity.editUsuario.setText("ana")
        activity.editSenha.setText("pw")
        activity.btnEntrar.performClick()
        waitUntil { activity.isFinishing }
        val session = prefs("login_session")
        // The DNS is saved without the trailing slash that the server entry had.
        assertEquals("$base/good", session.getString("dns", null))
        assertEquals("t2", session.getString("session_token", null))
        assertEquals("L", prefs("panel_branding").getString("logo_url", null))
        val home = started(activity)!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("skip_auth_validation", false))
        assertEquals("login_due_24h", home.getStringExtra("update_reason"))
    }

    @Test
    fun loginErrorsAreShownAndUnlockTheButtons() {
        // The lambda reads reply on each call, so reassigning it in the loop changes the next
        // answer.
        var reply: String? = """{"status":"error"}"""
        answer = { _, form ->
            when {
                form["login_type"] == "normal" -> reply
                form["login_type"] == "test" -> """{"status":"error","message":"Teste já utilizado"}"""
                else -> null
            }
        }
        val activity = startLogin()
        // The first round gets a non-ok JSON and the second gets HTTP 500. Each has its own
        // message, and the buttons must be unlocked after each.
        for ((body, text) in listOf("""{"status":"error"}""" to "Usuário ou senha inválidos", "500" to "Servidor indisponível")) {
            reply = body
            activity.btnEntrar.performClick()
            waitUntil { activity.textStatus.text == text }
            assertTrue(activity.btnEntrar.isEnabled && !activity.emRequisicao)
        }
        activity.btnTestarGratis.performClick()
        waitUntil { activity.textStatus.text == "Teste já utilizado" }
    }

    @Test
    fun failedTestLoginIsRetriedThenShowsTheError() {
        answer = { _, form ->
            when (form["login_type"]) {
                "test" -> """{"status":"ok","username":"t1","password":"p1"}"""
                "normal" -> """{"status":"error"}"""
                else -> null
            }
        }
        val activity = startLogin()
        activity.btnTestarGratis.performClick()
        // A 1000 ms step advances the clock, so delayed retries fire.
        waitUntil(stepMs = 1000) { activity.textStatus.text == "Usuário ou senha inválidos" }
        assertEquals(4, sent("username", "t1").size)
        assertTrue(activity.btnEntrar.isEnabled)
    }

    @Test
    fun savedSessionYoungerThan24hGoesStraightHome() {
        // A session 25 hours old keeps the login screen. One 1 hour old finishes the activity and
        // opens Home with skip_auth_validation.
        prefs("login_session").edit().putLong("login_time", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        assertFalse(startLogin().isFinishing)
        prefs("login_session").edit().putLong("login_time", System.currentTimeMillis() - 3_600_000L).commit()
        val activity = startLogin()
        assertTrue(activity.isFinishing)
        assertTrue(started(activity)!!.getBooleanExtra("skip_auth_validation", false))
    }
}
