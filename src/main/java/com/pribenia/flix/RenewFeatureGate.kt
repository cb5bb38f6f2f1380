/*
 * Stores an on/off flag for each reseller in private preferences, under a key built from the owner
 * id.
 */
package com.pribenia.flix

import android.content.Context

// Guarda, por revendedor, se o painel libera o botão de renovação.
object RenewFeatureGate {
    fun setEnabled(context: Context, enabled: Boolean, ownerId: Int) {
        context.getSharedPreferences("renew_feature_gate", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled_owner_${ownerId.coerceAtLeast(0)}", enabled)
            .apply()
    }
}
