/*
 * Polls the status of the current pairing code on a background thread and applies the result on
 * the UI thread. The Ref objects hold state shared across polls: completed stops all further work,
 * requestRunning blocks overlapping requests, activeCode is the code a renewal may replace, and
 * poll is the runnable removed from the handler on success. A missing response, an expired code,
 * an unclaimed code or a claim still lacking credentials leads to another scheduleNext call. A
 * claim with full credentials ends polling and passes the payload on to the login flow.
 */
package com.pribenia.flix

import android.app.AlertDialog
import android.os.Handler
import android.os.SystemClock
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Consulta o status do pareamento com o revendedor e reage na thread de UI.
internal class PairingPollTask(
    private val completed: Ref.BooleanRef,
    private val requestRunning: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val activeCode: Ref.ObjectRef<String>,
    private val mac: String,
    private val stateView: TextView,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val codeView: TextView
) : Runnable {
    override fun run() {
        // Returns early when done, when a request is already in flight, or when the dialog or
        // activity is gone, so repeated posts never start parallel requests.
        if (completed.element || requestRunning.element || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
        requestRunning.element = true
        // Captures the code now so that a renewal replacing activeCode during the request does not
        // change which code this request asks about.
        val codeSnapshot = activeCode.element
        thread(name = "pairing-status") {
            val response = ResellerPairingManager.status(activity.applicationContext, mac, codeSnapshot)
            var completedPayload: JSONObject? = null
            var hasCompletePayload = false
            // Counts as claimed through either the flag or the status string.
            if (response?.claimed == true || response?.status == "claimed") {
                val payload = response.payload
                val credentials = activity.montarCredenciaisPainel(payload)
                // Counts as complete only when accessReady holds and dns, username and password
                // are all non-blank after trimming; for example, a password of " " fails.
                hasCompletePayload = response.accessReady &&
                    credentials.optString("dns").trim().isNotBlank() &&
                    credentials.optString("username").trim().isNotBlank() &&
                    credentials.optString("password").trim().isNotBlank()
                if (hasCompletePayload) completedPayload = payload
            }
            activity.runOnUiThread {
                // Clears the flag before the checks below, so later polls can run even when this
                // result is dropped.
                requestRunning.element = false
                // Checks again, since the dialog or activity may have closed while the request was
                // running.
                if (completed.element || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                when {
                    response == null -> {
                        stateView.text = "Sem conexão com o painel. Tentando novamente..."
                        scheduleNext(completed, dialog, activity, handler, poll, 4000L)
                    }
                    // These statuses mean the code can no longer be used, so a new one is
                    // requested off the UI thread.
                    response.status in setOf("expired", "not_found", "cancelled") -> {
                        stateView.text = "Atualizando o código..."
                        thread(name = "pairing-renew") {
                            val renewed = ResellerPairingManager.create(activity.applicationContext, mac)
                            activity.runOnUiThread {
                                if (completed.element || !dialog.isShowing) return@runOnUiThread
                                // Adopts the new code only when the status is ok and the code has
                                // exactly four characters, and reschedules in either case.
                                if (renewed?.status == "ok" && renewed.code.length == 4) {
                                    activeCode.element = renewed.code
                                    codeView.text = activeCode.element
                                    stateView.text = "Novo código gerado. Envie-o ao revendedor."
                                } else {
                                    stateView.text = "Não foi possível atualizar agora. Tentando novamente..."
                                }
                                scheduleNext(completed, dialog, activity, handler, poll, 3000L)
                            }
                        }
                    }
                    // Reached only after the null and unusable-code cases, so any response that is
                    // still unclaimed lands here.
                    !response.claimed && response.status != "claimed" -> {
                        stateView.text = "Aguardando o revendedor digitar este código no painel..."
                        scheduleNext(completed, dialog, activity, handler, poll, 3000L)
                    }
                    hasCompletePayload && completedPayload != null -> {
                        // Marks the task done and removes the pending poll first, so no later poll
                        // does any more work.
                        completed.element = true
                        handler.removeCallbacks(poll.element!!)
                        val completedCode = activeCode.element
                        thread(name = "pairing-complete") {
                            ResellerPairingManager.complete(activity.applicationContext, mac, completedCode)
                        }
                        dialog.dismiss()
                        activity.textStatus.text = "Acesso liberado. Entrando..."
                        activity.setAuthUiLoading(true, "Preparando acesso...")
                        // Uses the current elapsedRealtime value as the login attempt id stored on
                        // the activity.
                        val attempt = SystemClock.elapsedRealtime()
                        activity.currentLoginAttemptId = attempt
                        // Copies the payload through toString, so the forced flags change the copy
                        // and not the response's object.
                        val ready = JSONObject(completedPayload.toString()).apply {
                            put("status", "ok")
                            put("access_ready", true)
                            put("mac_registered", true)
                            put("mac_pending", false)
                            put("mac_has_credentials", true)
                        }
                        activity.processarRespostaMacLookup(ready, attempt, false)
                    }
                    else -> {
                        // Reached when the code is claimed but the credentials are incomplete, and
                        // adds the suffix only when revendedorId is positive.
                        val resellerSuffix = if (response.revendedorId > 0) " pela revenda" else ""
                        stateView.text = "Código confirmado$resellerSuffix. Aguardando o link M3U ser salvo no painel..."
                        activity.textStatus.text = "Cliente vinculado. Aguardando o revendedor concluir a ativação."
                        // Uses 1500L, shorter than the 3000L and 4000L passed in the other cases.
                        scheduleNext(completed, dialog, activity, handler, poll, 1500L)
                    }
                }
            }
        }
    }
}
