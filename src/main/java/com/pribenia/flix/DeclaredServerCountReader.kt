package com.pribenia.flix

import org.json.JSONObject

// Lê a quantidade de servidores declarada na resposta, se houver.
internal object DeclaredServerCountReader : (JSONObject) -> Int? {
    override fun invoke(json: JSONObject): Int? {
        // Keys are tried in order. The first present key with a non-negative integer wins, and 0
        // counts.
        listOf("server_count", "servers_count", "total_servers", "servidores_total").forEach { key ->
            if (json.has(key)) {
                // A non-numeric value gives -1 and is skipped. If no key qualifies, the result is
                // null.
                val value = json.optInt(key, -1)
                if (value >= 0) return value
            }
        }
        return null
    }
}
