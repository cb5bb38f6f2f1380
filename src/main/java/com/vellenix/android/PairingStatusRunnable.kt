/*
 * Polls a reseller pairing code's status while its dialog is open. Each run queries the status on
 * a new background thread, then handles the result on the UI thread. A claimed result closes the
 * dialog and restarts panel checking for the MAC. An expired result closes the dialog with a
 * message. Any other result, including null, reposts this runnable on the handler after five
 * seconds.
 */
package com.vellenix.android

import android.os.Handler
import androidx.appcompat.app.AlertDialog
import com.pribenia.flix.LoginActivity
import com.pribenia.flix.ResellerPairingManager
import kotlin.concurrent.thread

private class PairingStatusRunnable(
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val mac: String,
    private val pairing: ResellerPairingManager.Pairing,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Returning without reposting ends the poll loop once the dialog is closed or the activity
        // is going away.
        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
        thread(name = "pairing-status") {
            val status = ResellerPairingManager.status(activity.applicationContext, mac, pairing.code)
            activity.runOnUiThread {
                // The dialog may have been closed while the status call ran, so this is checked
                // again before acting.
                if (!dialog.isShowing) return@runOnUiThread
                when {
                    status?.claimed == true || status?.status == "claimed" -> {
                        dialog.dismiss()
                        activity.textStatus.text = "Cliente vinculado. Buscando acesso no painel..."
                        activity.pararVerificacaoContinuaPainel()
                        activity.iniciarVerificacaoContinuaPainel(mac)
                    }
                    // No repost happens here, so polling stops after an expired code.
                    status?.status == "expired" -> {
                        dialog.dismiss()
                        activity.textStatus.text = "Código expirado. Gere um novo código."
                    }
                    else -> handler.postDelayed(this, 5_000L)
                }
            }
        }
    }
}
