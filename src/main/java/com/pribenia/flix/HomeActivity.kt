/*
 * Shows the account's channel list and a theme button. onCreate reads the login session and may
 * wipe the stored list. It then builds the views and starts one worker thread. That thread first
 * shows the list kept in memory or on disk, then downloads a fresh M3U from the account's server,
 * saves it to disk and memory, and shows it. The canais field and the adapter rows are replaced
 * together only in mostrar, so a click position always indexes the matching channel. Theme choices
 * go through ThemeModeResolver and only refresh the button label here.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// Canal da lista M3U: nome e URL de reprodução.
data class Channel(val name: String, val url: String)

// Home: canais da conta (do cache, depois baixados em segundo plano) e escolha do tema.
class HomeActivity : Activity() {
    private lateinit var textStatus: TextView
    private lateinit var btnTema: Button
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Readable from outside but written only by mostrar; row N of the list view is canais[N],
     * which the item click relies on.
     */
    var canais: List<Channel> = emptyList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = getSharedPreferences("login_session", MODE_PRIVATE)
        val dns = session.getString("dns", "").orEmpty()
        val username = session.getString("username", "").orEmpty()
        val password = session.getString("password", "").orEmpty()
        // Key for the memory cache; the disk file is named from the same dns and username pair.
        val account = dns + username
        val arquivo = HomeDiskCache.channelsFile(this, dns, username)
        // Um login novo descarta a lista guardada; o login que venceu em 24 h a mantém na tela.
        if (intent.getStringExtra("update_reason") == null) {
            HomeWarmCache.clearChannels()
            arquivo.delete()
        }

        textStatus = TextView(this).apply { text = "Atualizando a lista de canais..." }
        btnTema = Button(this).apply { setOnClickListener { escolherTema() } }
        // Needs btnTema to exist, so it comes right after the button is built.
        mostrarTema()
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val lista = ListView(this).apply {
            adapter = this@HomeActivity.adapter
            // The URL comes from canais, not from the row text; the positions match because
            // mostrar fills both from the same list.
            setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(this@HomeActivity, PlayerActivity::class.java).putExtra("url", canais[position].url))
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(btnTema)
            addView(textStatus)
            addView(lista)
        })
        thread(name = "home-download") {
            // The cached list (memory, else disk) goes on screen before the download starts.
            val guardados = HomeWarmCache.channels(account) ?: arquivo.takeIf { it.exists() }?.readText()?.let(::lerM3u).orEmpty()
            // With nothing cached in memory or on disk this is an empty list, so the screen starts
            // empty until the download ends.
            runOnUiThread { mostrar(guardados) }
            // Any failure (a dns that toHttpUrl rejects, a network error, a non-2xx reply caught
            // by check, a missing body) makes baixados null, and the cached list stays on screen.
            val baixados = runCatching {
                val url = "$dns/get.php".toHttpUrl().newBuilder()
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("type", "m3u_plus")
                    .build()
                val m3u = ResellerPairingManager.client.newCall(Request.Builder().url(url).build()).execute().use {
                    check(it.isSuccessful) { "HTTP ${it.code}" }
                    it.body!!.string()
                }
                // The raw text is written before parsing, so the disk copy is what the next start
                // reads back through lerM3u.
                arquivo.writeText(m3u)
                lerM3u(m3u).also { HomeWarmCache.putChannels(account, it) }
            }.getOrNull()
            runOnUiThread {
                if (baixados == null) {
                    textStatus.text = "Não foi possível atualizar a lista de canais."
                } else {
                    mostrar(baixados)
                    textStatus.text = "${baixados.size} canais"
                }
            }
        }
    }

    /**
     * Runs on the UI thread; it replaces the click list and the visible rows in one step.
     */
    private fun mostrar(lista: List<Channel>) {
        canais = lista
        adapter.clear()
        adapter.addAll(lista.map { it.name })
    }

    private fun mostrarTema() {
        btnTema.text = "Tema: " + ThemeModeResolver.selectionDisplayName(this)
    }

    /**
     * Row 0 of the dialog is the panel option, so theme rows are offset by one: tapping row 2
     * selects temas[1].
     */
    private fun escolherTema() {
        val temas = ThemeModeResolver.selectableThemes
        val nomes = listOf("Do painel (${ThemeModeResolver.displayName(ThemeModeResolver.panelTheme(this))})") +
            temas.map(ThemeModeResolver::displayName)
        AlertDialog.Builder(this)
            .setTitle("Tema")
            .setItems(nomes.toTypedArray()) { _, which ->
                if (which == 0) ThemeModeResolver.setAutomatic(this) else ThemeModeResolver.setManualTheme(this, temas[which - 1])
                mostrarTema()
            }
            .show()
    }

    // Cada #EXTINF traz o nome após a última vírgula; a URL vem na linha seguinte.
    private fun lerM3u(m3u: String): List<Channel> {
        val linhas = m3u.lines().map { it.trim() }
        // Lines are trimmed first. An #EXTINF line ending in ",Canal A" followed by a stream line
        // gives Channel("Canal A", that line). An #EXTINF that is the last line or is followed by
        // a blank line is dropped.
        return linhas.indices.filter { linhas[it].startsWith("#EXTINF") && it + 1 < linhas.size && linhas[it + 1].isNotBlank() }
            .map { Channel(linhas[it].substringAfterLast(','), linhas[it + 1]) }
    }
}
