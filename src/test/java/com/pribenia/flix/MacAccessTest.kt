/*
 * Robolectric tests of MAC-based access. panel wires the mock: player_api for u1/p1 always
 * authenticates, mac_lookup replies come from lookup, and pairing_* actions come from pairing. The
 * cases cover a ready lookup, a pending MAC that is polled, a result from a stale attempt, and the
 * pairing-code flow with claim, missing M3U, expiry and cancel.
 */
package com.pribenia.flix

import android.app.AlertDialog
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MacAccessTest : PanelTest() {
    /**
     * The link carries u1 and p1, which assertLoggedIn expects to find in the saved session.
     */
    private val m3u get() = "$base/get.php?username=u1&password=p1&type=m3u_plus"
    private val servers get() = """[{"name":"S","dns":"$base"}]"""
    /**
     * A JSON fragment without braces, spliced into lookup replies: access ready, credentials
     * present, the m3u link and one server.
     */
    private val ready get() = """"access_ready":true,"mac_has_credentials":true,"m3u_url":"$m3u","servers":$servers"""

    private fun panel(lookup: () -> String?, pairing: (Map<String, String>) -> String? = { null }) {
        answer = { path, form ->
            when {
                path.startsWith("/player_api.php?username=u1&password=p1") -> """{"user_info":{"auth":1}}"""
                form["action"] == "mac_lookup" -> lookup()
                form["action"]?.startsWith("pairing_") == true -> pairing(form)
                else -> null
            }
        }
    }

    /**
     * Login counts as done when the activity finishes, Home is started, and the session holds
     * base, u1 and p1. The 1000 ms steps let polling timers fire.
     */
    private fun assertLoggedIn(activity: LoginActivity) {
        waitUntil(stepMs = 1000) { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, started(activity)!!.component!!.className)
        val session = app.getSharedPreferences("login_session", 0)
        assertEquals(base, session.getString("dns", null))
        assertEquals("u1", session.getString("username", null))
        assertEquals("p1", session.getString("password", null))
    }

    /**
     * Texts of the latest dialog, which shows the pairing code and its status.
     */
    private fun dialogTexts(): List<String> =
        allViews(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun readyLookupTakesCredentialsFromTheM3uLinkAndLogsIn() {
        panel({ """{"status":"ok",$ready,"server_count":1}""" })
        assertLoggedIn(startLogin())
    }

    @Test
    fun pendingMacIsPolledUntilThePanelDeclaresAllServers() {
        // reply is read by the lookup lambda on every poll, so reassigning it changes later
        // answers.
        var reply = """{"status":"ok","mac_registered":true,"mac_pending":true,"reason":"Aguardando o revendedor"}"""
        panel({ reply })
        val activity = startLogin()
        waitUntil { activity.textStatus.text.startsWith("MAC registrado") }
        waitUntil(stepMs = 1000) { activity.textStatus.text == "Aguardando o revendedor" }
        // server_count 2 with only one server listed shows the panel message and does not log in.
        reply = """{"status":"ok",$ready,"server_count":2,"message":"Faltam servidores"}"""
        waitUntil(stepMs = 1000) { activity.textStatus.text == "Faltam servidores" }
        assertFalse(activity.isFinishing)
        // With servers_count 1, login goes ahead.
        reply = """{"status":"ok",$ready,"servers_count":1}"""
        assertLoggedIn(activity)
    }

    @Test
    fun resultOfAnotherAttemptIsIgnored() {
        val activity = startLogin()
        // An attempt id one below the current one is treated as a stale result: the activity does
        // not finish and nothing is started.
        LoginActivitySyncRunnable(
            activity.currentLoginAttemptId - 1, activity, 0, "AA", "u1", "p1", base,
            listOf(ServerItem("S", base)), m3u, "ok", null, null, 1
        ).run()
        assertFalse(activity.isFinishing)
        assertNull(started(activity))
    }

    @Test
    fun claimedCodeWithCompletePayloadCompletesPairingAndLogsIn() {
        // mac_registered false leads to pairing. The code AB12 is created, and its status comes
        // back claimed with a complete payload.
        panel({ """{"status":"ok","mac_registered":false}""" }) { form ->
            when (form["action"]) {
                "pairing_create" -> """{"status":"ok","code":"AB12"}"""
                "pairing_status" -> """{"status":"claimed","claimed":true,"access_ready":true,"payload":{"m3u_url":"$m3u","servers":$servers}}"""
                else -> """{"status":"ok"}"""
            }
        }
        val activity = startLogin()
        assertLoggedIn(activity)
        waitUntil { sent("action", "pairing_complete").isNotEmpty() }
        assertEquals("AB12", sent("action", "pairing_complete").single()["code"])
    }

    @Test
    fun claimedCodeWithoutM3uKeepsPolling() {
        panel({ """{"status":"ok"}""" }) { form ->
            if (form["action"] == "pairing_create") """{"status":"ok","code":"AB12"}"""
            else """{"status":"claimed","claimed":true,"access_ready":false,"revendedor_id":4,"payload":{}}"""
        }
        val activity = startLogin()
        waitUntil { sent("action", "pairing_status").isNotEmpty() }
        // Three or more status polls show that polling continues after the claim while no M3U link
        // is present.
        waitUntil(stepMs = 500) { sent("action", "pairing_status").size >= 3 }
        assertTrue(dialogTexts().contains("Código confirmado pela revenda. Aguardando o link M3U ser salvo no painel..."))
        assertEquals("Cliente vinculado. Aguardando o revendedor concluir a ativação.", activity.textStatus.text)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun expiredCodeIsRenewedAndCancelSendsTheCodeShown() {
        panel({ """{"status":"ok"}""" }) { form ->
            when (form["action"]) {
                "pairing_create" -> if (sent("action", "pairing_create").size == 1) """{"status":"ok","code":"AB12"}""" else """{"status":"ok","code":"CD34"}"""
                "pairing_status" -> if (form["code"] == "AB12") """{"status":"expired"}""" else """{"status":"pending"}"""
                else -> """{"status":"ok"}"""
            }
        }
        startLogin()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null && "CD34" in dialogTexts() }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button cancels: pairing_cancel carries the code shown, CD34, and the dialog
        // closes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { sent("action", "pairing_cancel").isNotEmpty() }
        assertEquals("CD34", sent("action", "pairing_cancel").single()["code"])
        assertFalse(dialog.isShowing)
    }
}
