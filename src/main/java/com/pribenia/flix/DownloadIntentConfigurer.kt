package com.pribenia.flix

import android.content.Intent

// Configura os extras do intent de download em segundo plano.
internal class DownloadIntentConfigurer(
    private val preserveExistingCache: Boolean
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // Always set. update_reason is added only when the existing cache is preserved.
        intent.putExtra("skip_auth_validation", true)
        if (preserveExistingCache) {
            intent.putExtra("update_reason", "login_due_24h")
        }
    }
}
