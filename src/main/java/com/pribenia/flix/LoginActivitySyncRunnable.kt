/*
 * Wraps one sync response's captured values in a Runnable so they can be queued and later handed,
 * all at once, to LoginActivity.applySyncResponse.
 */
package com.pribenia.flix

// Repassa os dados capturados para o processamento no LoginActivity.
internal class LoginActivitySyncRunnable(
    private val startedAt: Long,
    private val activity: LoginActivity,
    private val attempt: Int,
    private val mac: String?,
    private val username: String?,
    private val password: String?,
    private val dns: String?,
    private val servers: List<ServerItem>?,
    private val m3uUrl: String?,
    private val status: String?,
    private val message: String?,
    private val reason: String?,
    private val serverCount: Int?
) : Runnable {
    /**
     * Passes the fields in constructor order, with nulls reaching applySyncResponse unchanged.
     */
    override fun run() {
        LoginActivity.applySyncResponse(startedAt, activity, attempt, mac, username, password, dns, servers, m3uUrl, status, message, reason, serverCount)
    }
}
