/*
 * Central client for the panel API: one shared OkHttpClient, the panel URL from preferences, and a
 * form POST helper that returns parsed JSON or null. The pairing calls wrap that helper with an
 * action name and turn each reply into a Pairing. All of them block, so callers run them on worker
 * threads.
 */
package com.pribenia.flix

import android.content.Context
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Chamadas ao painel: endereço configurado, POST de formulário e o pareamento com o revendedor.
object ResellerPairingManager {
    /**
     * Used whenever panel_config has no stored panel_url.
     */
    const val DEFAULT_PANEL_URL = "http://127.0.0.1:8080/api.php"

    class Pairing(
        val status: String,
        val code: String,
        val claimed: Boolean,
        val accessReady: Boolean,
        val revendedorId: Int,
        val payload: JSONObject
    )

    /**
     * Shared by every caller, so connections and threads are pooled in one client.
     */
    internal val client = OkHttpClient()

    fun panelUrl(context: Context): String =
        context.getSharedPreferences("panel_config", Context.MODE_PRIVATE).getString("panel_url", null) ?: DEFAULT_PANEL_URL

    // Bloqueia na rede; null em falha de rede ou de leitura do JSON. Campos nulos não são enviados.
    fun panelPost(context: Context, vararg fields: Pair<String, String?>): JSONObject? = runCatching {
        // Null fields are dropped; for example, create sends no code field.
        val body = FormBody.Builder().apply { fields.forEach { (key, value) -> if (value != null) add(key, value) } }.build()
        // There is no status check: any reply whose body parses as JSON is returned, even from a
        // non-2xx response, while a missing body or non-JSON text gives null.
        client.newCall(Request.Builder().url(panelUrl(context)).post(body).build()).execute().use { JSONObject(it.body!!.string()) }
    }.getOrNull()

    private fun call(context: Context, action: String, mac: String, code: String? = null): Pairing? {
        // The action is prefixed, so create posts pairing_create.
        val json = panelPost(context, "action" to "pairing_$action", "mac" to mac, "code" to code) ?: return null
        return Pairing(
            json.optString("status"),
            json.optString("code", code.orEmpty()),
            json.optBoolean("claimed"),
            json.optBoolean("access_ready"),
            json.optInt("revendedor_id"),
            json.optJSONObject("payload") ?: JSONObject()
        )
    }

    fun create(context: Context, mac: String): Pairing? = call(context, "create", mac)

    fun status(context: Context, mac: String, code: String): Pairing? = call(context, "status", mac, code)

    fun cancel(context: Context, mac: String, code: String): Pairing? = call(context, "cancel", mac, code)

    fun complete(context: Context, mac: String, code: String): Pairing? = call(context, "complete", mac, code)
}
