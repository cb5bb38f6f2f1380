/*
 * Runs a username and password login against the panel for one MAC. The first POST checks the
 * credentials. The DNS candidates from the reply, with the preferred one in front, go to
 * validarDnsComCredenciais, which picks one that accepts the pair. A second POST with dns_selected
 * may refresh the session token. The session is then saved on the UI thread through
 * salvarSessaoEProsseguir. On failure, agendarNovaTentativaLoginTeste may schedule a retry;
 * otherwise liberarBotoes unlocks the buttons and a status message is shown.
 */
package com.vellenix.android

import com.pribenia.flix.LoginActivity
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Logs in with username and password. The calls block, so this must run off the main thread, and
 * all view changes go through runOnUiThread.
 */
internal class UserPasswordLoginAction(
    private val activity: LoginActivity,
    private val user: String,
    private val pass: String,
    private val mac: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val request = Request.Builder().url(activity.loginUrl).post(
                FormBody.Builder()
                    .add("login_type", "normal")
                    .add("username", user)
                    .add("password", pass)
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(activity))
                    .build()
            ).build()

            val response = activity.client.newCall(request).execute()
            // An HTTP error shows the server message and does not schedule a retry.
            if (!response.isSuccessful) {
                response.close()
                activity.runOnUiThread { activity.liberarBotoes(); activity.textStatus.text = "Servidor indisponível" }
                return
            }

            // A body that is not JSON throws here and ends in the outer catch.
            val json = JSONObject(response.body?.string() ?: "{}")
            response.close()
            // LoginActivityTest expects four logins with the test credentials before "Usuário ou
            // senha inválidos" appears on this path.
            if (!activity.statusOk(json)) {
                activity.runOnUiThread {
                    // When a retry is scheduled, the buttons stay locked and no error is shown.
                    if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                    activity.liberarBotoes(); activity.textStatus.text = "Usuário ou senha inválidos"
                }
                return
            }

            val listaDns = activity.extrairDnsList(json)
            // The preferred DNS is the first non-blank value among these keys, taken in this
            // order.
            val dnsPreferida = activity.firstNotBlank(
                json.optString("dns_selected"),
                json.optString("dns_salva"),
                json.optString("dns_url"),
                json.optString("base_url"),
                json.optString("url"),
            )
            // The preferred DNS is placed first in the merged list. A null result becomes empty
            // and is handled like bad credentials.
            val dns = activity.validarDnsComCredenciais(
                activity.mergeDnsLists(listOf(dnsPreferida), listaDns),
                user, pass,
            ).orEmpty()
            if (dns.isBlank()) {
                activity.runOnUiThread {
                    if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                    activity.liberarBotoes(); activity.textStatus.text = "Usuário ou senha inválidos"
                }
                return
            }

            // optString returns "" when session_token is absent, so the token stays empty unless
            // the second reply supplies one.
            var sessionToken = json.optString("session_token")
            // A second request with the chosen DNS may return a newer token. A failure, blank body
            // or blank token keeps the first one.
            try {
                // This repeats the first form plus dns_selected. LoginActivityTest answers any
                // form carrying dns_selected with token t2, and t2 is what gets saved.
                val validationRequest = Request.Builder().url(activity.loginUrl).post(
                    FormBody.Builder()
                        .add("login_type", "normal")
                        .add("username", user)
                        .add("password", pass)
                        .add("mac", mac)
                        .add("device_type", DeviceFormFactor.type(activity))
                        .add("dns_selected", dns)
                        .build()
                ).build()
                // use closes the response even when parsing throws. A non-JSON body raises a
                // JSONException, which the catch below swallows.
                activity.client.newCall(validationRequest).execute().use { validationResponse ->
                    val validationText = validationResponse.body?.string().orEmpty()
                    // Example: a first token "t1" with a second reply of {"session_token":"t2"}
                    // gives "t2". A second reply of {"status":"ok"} keeps "t1".
                    if (validationText.isNotBlank()) sessionToken = JSONObject(validationText).optString("session_token").ifBlank { sessionToken }
                }
            } catch (e: Exception) {
                // On failure the token from the first response is kept.
            }

            // Example: a reply with revendedor_id 5 and revenda_logo_url "L" but no logo_url
            // passes 5 and "L". LoginActivityTest checks this.
            activity.runOnUiThread {
                // revendedor_id is preferred over owner_id here, the reverse of the config lookup.
                // logo_url falls back to revenda_logo_url.
                activity.salvarSessaoEProsseguir(
                    mac, dns, user, pass, listaDns,
                    json.optString("vencimento"),
                    json.optString("nome_cliente"),
                    json.optString("whatsapp"),
                    revendedorId = json.optInt("revendedor_id", json.optInt("owner_id", 0)),
                    logoUrl = json.optString("logo_url").ifBlank { json.optString("revenda_logo_url") },
                    sessionToken = sessionToken,
                )
            }
        } catch (e: Exception) {
            // Network and JSON parse errors both end up here.
            activity.runOnUiThread {
                // Every failure path asks for a retry first, so while a retry is scheduled the
                // buttons stay locked and no message is shown.
                if (activity.agendarNovaTentativaLoginTeste()) return@runOnUiThread
                activity.liberarBotoes(); activity.textStatus.text = "Erro de conexão"
            }
        }
    }
}
