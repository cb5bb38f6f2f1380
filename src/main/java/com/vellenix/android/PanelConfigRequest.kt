/*
 * Fetches the panel config for one MAC and applies it to a LoginActivity. invoke posts
 * action=config and reads the JSON reply. On an ok status it writes the test, auto-MAC and QR
 * fields onto the activity on this background thread, then stores the renew gate and branding.
 * Finally it posts a UI block that reads those fields back, so they must be written before
 * runOnUiThread is called. An exception stops the update at that point, and values already written
 * stay.
 */
package com.vellenix.android

import android.view.View
import com.pribenia.flix.LoginActivity
import com.pribenia.flix.RenewFeatureGate
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Loads panel settings for this MAC. It blocks on the network, so it must run off the main thread.
 */
internal class PanelConfigRequest(
    private val macClean: String,
    private val activity: LoginActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val requestBody = FormBody.Builder()
                .add("action", "config")
                .add("mac", macClean)
                .add("device_type", DeviceFormFactor.type(activity))
                .build()

            val request = Request.Builder()
                .url(activity.loginUrl)
                .post(requestBody)
                .build()

            val response = activity.client.newCall(request).execute()
            // A missing body parses as an empty JSON object.
            val json = JSONObject(response.body?.string() ?: "{}")
            response.close()
            // A non-ok status returns here and leaves every flag unchanged.
            if (!activity.statusOk(json)) return

            // The mode defaults to "normal". It is trimmed and lowercased with Locale.US, so " MAC
            // " still matches "mac" further down.
            val modo = json.optString("active_login_mode", "normal").trim().lowercase(Locale.US)

            // Both keys default to 1, so the test button stays on unless the panel sends 0 for
            // either. LoginActivityTest sends test_button_enabled 0 and expects the button to be
            // GONE.
            activity.testEnabledFromPanel =
                json.optInt("test_enabled", 1) == 1 && json.optInt("test_button_enabled", 1) == 1
            // && binds tighter than ||, so can_auto_trial alone enables this. Otherwise
            // auto_mac_enabled and test_enabled must both be 1.
            activity.autoMacTestEnabledFromPanel =
                json.optBoolean("can_auto_trial", false) ||
                json.optInt("auto_mac_enabled", 0) == 1 && json.optInt("test_enabled", 0) == 1
            activity.qrcodeEnabledFromPanel =
                json.optInt("qrcode_app_enabled", 1) == 1

            // A failure here is ignored, so branding and QR settings still apply.
            runCatching {
                // owner_id falls back to revendedor_id, then 0. Negative values become 0.
                val ownerId = json.optInt("owner_id", json.optInt("revendedor_id", 0)).coerceAtLeast(0)
                RenewFeatureGate.setEnabled(
                    activity,
                    json.optInt("renew_button_enabled", 1) == 1,
                    ownerId,
                )
            }

            PanelBrandingManager.saveFromJson(activity, json)

            // Example: qrcode_payload "  " is blank after the trim, so support_url is used
            // instead. If both are missing, the payload is "".
            activity.qrLoginPayload =
                json.optString("qrcode_payload", "")
                    .trim()
                    .ifBlank { json.optString("support_url", "").trim() }

            // qrcode_url is used only when qrcode_image_url is blank and there is no payload.
            activity.qrLoginImageUrl =
                json.optString("qrcode_image_url", "").trim()
                    .ifBlank { if (activity.qrLoginPayload.isBlank()) json.optString("qrcode_url", "").trim() else "" }

            // This defaults to false, so a reply without the key lets the automatic test run
            // whenever mode and flag allow it.
            val jaExisteVinculoPainel = json.optBoolean("mac_has_credentials", false)

            // modo and jaExisteVinculoPainel are captured as locals. The flags are read from the
            // activity fields when the block runs.
            activity.runOnUiThread {
                // The views are touched only while the activity is alive.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                activity.btnTestarGratis.visibility = if (activity.testEnabledFromPanel) View.VISIBLE else View.GONE
                // The button is enabled only when the panel allows the test and no request is in
                // flight.
                activity.btnTestarGratis.isEnabled = activity.testEnabledFromPanel && !activity.emRequisicao
                activity.carregarQrLogin()

                // The automatic test runs only in mac mode, when enabled, and when the MAC has no
                // panel credentials yet.
                if (modo == "mac" && activity.autoMacTestEnabledFromPanel && !jaExisteVinculoPainel) {
                    activity.gerarTesteAutomaticoPorMac()
                }
            }
        } catch (e: Exception) {
            // Config lookup failures keep the current settings.
        }
    }
}
