/*
 * Holds the last theme, panel theme and channel list in memory, each stamped with elapsedRealtime
 * when stored and treated as stale after ten minutes. The fields are volatile, so a value written
 * on one thread is seen by others, and each put replaces the whole entry. A channel read also
 * needs the account key that was stored; clearExpired drops any stale entry.
 */
package com.pribenia.flix

import android.os.SystemClock

// Cache em memória da Home: tema, tema do painel e lista de canais, cada um com a hora em que foi guardado.
object HomeWarmCache {
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private const val TTL_MS = 10 * 60_000L

    private class Entry<T>(val value: T, val key: String = "", val time: Long = SystemClock.elapsedRealtime()) {
        /**
         * Strictly less than: an entry stored at 0 is fresh at 599,999 ms and stale at 600,000.
         * elapsedRealtime keeps counting through deep sleep, so sleep time counts toward expiry.
         */
        fun fresh() = SystemClock.elapsedRealtime() - time < TTL_MS
    }

    @Volatile private var theme: Entry<String>? = null
    @Volatile private var themeApi: Entry<String>? = null
    @Volatile private var channels: Entry<List<Channel>>? = null

    fun putTheme(value: String) { theme = Entry(value) }

    fun putThemeApi(value: String) { themeApi = Entry(value) }

    fun putChannels(account: String, list: List<Channel>) { channels = Entry(list, account) }

    /**
     * Null for another account, a stale entry or an empty slot; HomeActivity then falls back to
     * the disk file.
     */
    fun channels(account: String): List<Channel>? = channels?.takeIf { it.key == account && it.fresh() }?.value

    fun clearChannels() { channels = null }

    fun clearExpired() {
        if (theme?.fresh() == false) theme = null
        if (themeApi?.fresh() == false) themeApi = null
        if (channels?.fresh() == false) channels = null
    }
}
