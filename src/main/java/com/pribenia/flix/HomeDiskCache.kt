/*
 * Keeps two things on the device. The chosen theme goes in a private preferences file, written
 * asynchronously with apply. Each account also gets its own path for the downloaded M3U under the
 * app's cache directory. channelsFile only builds the File; callers write, read or delete it.
 */
package com.pribenia.flix

import android.content.Context
import java.io.File
import java.security.MessageDigest

// Cache em disco da Home: o tema escolhido e a lista de canais (M3U) de cada conta.
object HomeDiskCache {
    fun saveTheme(context: Context, theme: String) {
        context.getSharedPreferences("home_disk_cache", Context.MODE_PRIVATE).edit().putString("theme", theme).apply()
    }

    // Um arquivo por conta, nomeado pelo MD5 de dns + usuário.
    fun channelsFile(context: Context, dns: String, username: String): File {
        // Each digest byte goes through Md5HexFormatter and the results are joined with no
        // separator, so the same dns and username always give the same file name.
        val name = MessageDigest.getInstance("MD5").digest((dns + username).toByteArray()).joinToString("", transform = Md5HexFormatter)
        return File(context.cacheDir, "channels_$name.m3u")
    }
}
