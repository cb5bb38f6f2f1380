package com.pribenia.flix

import android.content.Intent

// Marca o intent para pular a validação de autenticação.
internal object SkipAuthValidationExtra : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // Same extra that DownloadIntentConfigurer always sets.
        intent.putExtra("skip_auth_validation", true)
    }
}
