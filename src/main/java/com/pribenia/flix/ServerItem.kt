package com.pribenia.flix

// Servidor IPTV devolvido pelo painel: nome e DNS (URL base).
data class ServerItem(val name: String, val dns: String)
