package com.pribenia.flix

// Cancela no painel o código de pareamento informado.
internal class CancelPairingAction(
    private val activity: LoginActivity,
    private val mac: String,
    private val codeToCancel: String
) : () -> Unit {
    override fun invoke() {
        // Cancels only the code captured when this action was built, never a code renewed later.
        ResellerPairingManager.cancel(activity.applicationContext, mac, codeToCancel)
    }
}
