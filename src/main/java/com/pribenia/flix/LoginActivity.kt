/*
 * Drives sign-in through typed credentials, a free test generated for the device MAC, a panel
 * lookup by MAC that may start periodic polling, a QR image, and a four-character pairing code.
 * Network work runs on plain threads and results come back through runOnUiThread.
 * currentLoginAttemptId stamps each lookup or polling series, so late replies from an older series
 * are dropped. Button state follows emRequisicao through bloquearBotoes and liberarBotoes. The
 * sync path ends in salvarSessaoEProsseguir, which writes the session and opens HomeActivity, and
 * a session younger than 24 hours skips this screen.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.vellenix.android.DeviceFormFactor
import com.vellenix.android.PanelConfigRequest
import com.vellenix.android.UserPasswordLoginAction
import java.net.NetworkInterface
import java.security.MessageDigest
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

// Tela de login: usuário e senha, teste grátis, QR, acesso pelo MAC e pareamento com o revendedor.
class LoginActivity : Activity() {
    /**
     * Read again on every access, so a panel URL changed in preferences takes effect on the next
     * request.
     */
    val loginUrl: String get() = ResellerPairingManager.panelUrl(this)
    /**
     * The same OkHttpClient instance that HomeActivity uses for its download.
     */
    val client = ResellerPairingManager.client

    lateinit var textStatus: TextView
    lateinit var btnTestarGratis: Button
    lateinit var btnEntrar: Button
    lateinit var editUsuario: EditText
    lateinit var editSenha: EditText
    lateinit var imageQr: ImageView
    private lateinit var progresso: ProgressBar

    /**
     * Marked volatile so writes from any thread are seen on the UI thread, where carregarQrLogin
     * and liberarBotoes read them.
     */
    @Volatile var testEnabledFromPanel = true
    @Volatile var autoMacTestEnabledFromPanel = false
    @Volatile var qrcodeEnabledFromPanel = true
    @Volatile var qrLoginPayload = ""
    @Volatile var qrLoginImageUrl = ""
    /**
     * True while a login or test request runs; entrar and gerarTesteAutomaticoPorMac return early
     * while it is set, so a double tap starts a single request.
     */
    var emRequisicao = false
    /**
     * Id of the current lookup or polling series, taken from elapsedRealtime; replies carrying a
     * different id are ignored.
     */
    var currentLoginAttemptId = 0L

    private lateinit var mac: String
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runnable of the active polling series; null means no polling, and comparing against it lets
     * a replaced runnable notice it is no longer current.
     */
    private var verificacaoContinua: Runnable? = null
    /**
     * Credentials of the last generated test, kept for retries; null when the current login is not
     * a test.
     */
    private var loginTeste: Pair<String, String>? = null
    private var tentativasTeste = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginTime = getSharedPreferences("login_session", MODE_PRIVATE).getLong("login_time", 0L)
        // SESSION_MS is 86,400,000 ms. With no stored login_time the default 0 makes the
        // difference huge, so the form is shown.
        if (System.currentTimeMillis() - loginTime < SESSION_MS) {
            startActivity(Intent(this, HomeActivity::class.java).apply(SkipAuthValidationExtra))
            finish()
            return
        }
        // Must be set before any view or request below uses mac.
        mac = deviceMac()
        textStatus = TextView(this).apply { text = "MAC: $mac" }
        editUsuario = EditText(this).apply { hint = "Usuário" }
        editSenha = EditText(this).apply {
            hint = "Senha"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        btnEntrar = Button(this).apply { text = "Entrar"; setOnClickListener { entrar() } }
        btnTestarGratis = Button(this).apply { text = "Testar grátis"; setOnClickListener { gerarTesteAutomaticoPorMac() } }
        imageQr = ImageView(this).apply { visibility = View.GONE }
        progresso = ProgressBar(this).apply { visibility = View.GONE }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            if (ThemeModeResolver.usesLoginBackground(this@LoginActivity)) setBackgroundColor(Color.rgb(20, 30, 70))
            listOf(textStatus, editUsuario, editSenha, btnEntrar, btnTestarGratis, imageQr, progresso).forEach(::addView)
        })
        // PanelConfigRequest runs on its own thread, in parallel with the lookup below; the two
        // are not ordered.
        thread(block = PanelConfigRequest(mac, this))
        // The lookup's reply is applied only if no newer series has replaced this id by the time
        // it arrives.
        val attempt = SystemClock.elapsedRealtime()
        currentLoginAttemptId = attempt
        thread {
            // A network or JSON failure returns null and the thread ends, leaving the form as it
            // is.
            val json = ResellerPairingManager.panelPost(this, "action" to "mac_lookup", "mac" to mac) ?: return@thread
            runOnUiThread { processarRespostaMacLookup(json, attempt, true) }
        }
    }

    override fun onDestroy() {
        // Removes a pending poll so the handler does not run it after the activity is gone.
        pararVerificacaoContinuaPainel()
        super.onDestroy()
    }

    // MAC da interface de rede; sem ela, os 6 primeiros bytes do MD5 do ANDROID_ID.
    private fun deviceMac(): String {
        val fake = byteArrayOf(2, 0, 0, 0, 0, 0)
        val bytes = runCatching {
            // Interfaces with no address, an address that is not 6 bytes long, or one equal to
            // fake are skipped. An exception or no match falls back to the ANDROID_ID digest.
            NetworkInterface.getNetworkInterfaces().toList().mapNotNull { it.hardwareAddress }
                .firstOrNull { it.size == 6 && !it.contentEquals(fake) }
        }.getOrNull() ?: MessageDigest.getInstance("MD5")
            .digest(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty().toByteArray())
            .copyOf(6)
        // Six bytes, each passed through DeviceMacByteFormatter and joined with colons.
        return bytes.joinToString(":", transform = DeviceMacByteFormatter)
    }

    /**
     * Only the exact string ok counts; a missing status reads as an empty string and gives false.
     */
    fun statusOk(json: JSONObject): Boolean = json.optString("status") == "ok"

    fun carregarQrLogin() {
        // Both volatile fields are read once, so the branch chosen and the value used cannot
        // disagree.
        val payload = qrLoginPayload
        val imageUrl = qrLoginImageUrl
        when {
            // && binds tighter than ||. The QR hides when the panel disables it, or when both the
            // payload and the image URL are blank. A payload wins over the image URL.
            !qrcodeEnabledFromPanel || payload.isBlank() && imageUrl.isBlank() -> mostrarQr(null)
            payload.isNotBlank() -> mostrarQr(gerarQr(payload))
            else -> thread {
                // Any failure, a non-2xx reply or undecodable bytes leaves bitmap null, which
                // hides the view.
                val bitmap = runCatching {
                    client.newCall(Request.Builder().url(imageUrl).build()).execute().use {
                        if (it.isSuccessful) BitmapFactory.decodeStream(it.body!!.byteStream()) else null
                    }
                }.getOrNull()
                runOnUiThread { mostrarQr(bitmap) }
            }
        }
    }

    private fun gerarQr(payload: String): Bitmap {
        // Encodes at 400 × 400 and copies the bit matrix row by row. Index i maps to x = i % width
        // and y = i / width, so with width 400 index 401 is (1, 1).
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 400, 400)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun mostrarQr(bitmap: Bitmap?) {
        imageQr.setImageBitmap(bitmap)
        imageQr.visibility = if (bitmap == null) View.GONE else View.VISIBLE
    }

    private fun bloquearBotoes() {
        emRequisicao = true
        btnEntrar.isEnabled = false
        btnTestarGratis.isEnabled = false
    }

    fun liberarBotoes() {
        emRequisicao = false
        btnEntrar.isEnabled = true
        // The test button comes back only if the panel allows tests.
        btnTestarGratis.isEnabled = testEnabledFromPanel
    }

    fun setAuthUiLoading(loading: Boolean, mensagem: String) {
        progresso.visibility = if (loading) View.VISIBLE else View.GONE
        textStatus.text = mensagem
        // Loading locks both buttons; ending the load unlocks them, still respecting the test
        // flag.
        if (loading) bloquearBotoes() else liberarBotoes()
    }

    private fun entrar() {
        if (emRequisicao) return
        // Stopping the polling makes applySyncResponse drop any poll reply still in flight, so it
        // cannot log in over the typed credentials.
        pararVerificacaoContinuaPainel()
        // Clearing the test login makes a later retry request return false instead of reusing test
        // credentials.
        loginTeste = null
        bloquearBotoes()
        textStatus.text = "Entrando..."
        // The username is trimmed; the password is kept exactly as typed.
        thread(block = UserPasswordLoginAction(this, editUsuario.text.toString().trim(), editSenha.text.toString(), mac))
    }

    fun gerarTesteAutomaticoPorMac() {
        if (emRequisicao) return
        pararVerificacaoContinuaPainel()
        bloquearBotoes()
        textStatus.text = "Gerando teste grátis..."
        thread {
            // Blocking call on the worker thread; a null reply means a network or JSON failure.
            val json = ResellerPairingManager.panelPost(
                this, "login_type" to "test", "mac" to mac, "device_type" to DeviceFormFactor.type(this)
            )
            runOnUiThread {
                if (json != null && statusOk(json)) {
                    val login = json.optString("username") to json.optString("password")
                    loginTeste = login
                    // A fresh test resets the counter used by agendarNovaTentativaLoginTeste.
                    tentativasTeste = 0
                    thread(block = UserPasswordLoginAction(this, login.first, login.second, mac))
                } else {
                    liberarBotoes()
                    // firstNotBlank of a null message is empty, so a failed request shows the
                    // default text.
                    textStatus.text = firstNotBlank(json?.optString("message")).ifBlank { "Não foi possível gerar o teste grátis" }
                }
            }
        }
    }

    // Um login de teste recém-criado pode demorar a valer nos servidores: repete até 3 vezes.
    fun agendarNovaTentativaLoginTeste(): Boolean {
        // Returns false and resets state when there is no test login or all retries are used;
        // otherwise counts one more try and schedules it. With tentativasTeste at 2 the call shows
        // "tentativa 3 de 3", and the next call sees 3 and returns false.
        val login = loginTeste
        if (login == null || tentativasTeste >= MAX_TEST_RETRIES) {
            loginTeste = null
            tentativasTeste = 0
            return false
        }
        tentativasTeste++
        textStatus.text = "Ativando o teste... tentativa $tentativasTeste de $MAX_TEST_RETRIES"
        // Posted on the main-looper handler. After 3,000 ms the login starts on its own thread,
        // and nothing starts if the activity is finishing by then.
        handler.postDelayed({
            if (!isFinishing) thread(block = UserPasswordLoginAction(this, login.first, login.second, mac))
        }, TEST_RETRY_MS)
        return true
    }

    private fun servidores(json: JSONObject): List<ServerItem> {
        val array = json.optJSONArray("servers") ?: return emptyList()
        // Entries that are not objects are skipped; a missing name or dns becomes an empty string.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .map { ServerItem(it.optString("name"), it.optString("dns")) }
    }

    fun extrairDnsList(json: JSONObject): List<String> = servidores(json).map { it.dns }

    /**
     * Trims each entry, removes one trailing slash, drops blanks and keeps the first of any
     * duplicates in order: ["a/", " a", "", "b"] gives ["a", "b"].
     */
    fun mergeDnsLists(first: List<String>, second: List<String>): List<String> =
        (first + second).map { it.trim().removeSuffix("/") }.filter { it.isNotBlank() }.distinct()

    /**
     * Returns the first non-blank value, trimmed, or an empty string when all are null or blank.
     */
    fun firstNotBlank(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

    // Primeiro DNS cujo player_api aceita o usuário e a senha; null quando nenhum aceita.
    fun validarDnsComCredenciais(dnsList: List<String>, username: String, password: String): String? =
        dnsList.firstOrNull { dns ->
            runCatching {
                // toHttpUrl throws on a malformed dns. Like a network error, a non-2xx reply or
                // bad JSON, this only counts as a rejection, and the next DNS is tried. Calls are
                // sequential and blocking, so this must run off the main thread; an empty list
                // gives null.
                val url = "$dns/player_api.php".toHttpUrl().newBuilder()
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .build()
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    // Accepted only when user_info.auth is exactly 1.
                    it.isSuccessful && JSONObject(it.body!!.string()).optJSONObject("user_info")?.optInt("auth") == 1
                }
            }.getOrDefault(false)
        }

    fun salvarSessaoEProsseguir(
        mac: String,
        dns: String,
        username: String,
        password: String,
        dnsList: List<String>,
        vencimento: String,
        nomeCliente: String,
        whatsapp: String,
        revendedorId: Int = 0,
        logoUrl: String = "",
        sessionToken: String = "",
        m3uUrl: String = ""
    ) {
        // login_time is what onCreate compares against SESSION_MS on the next start. apply writes
        // to disk asynchronously, but later reads of these preferences already see the new values.
        getSharedPreferences("login_session", MODE_PRIVATE).edit()
            .putString("mac", mac)
            .putString("dns", dns)
            .putString("username", username)
            .putString("password", password)
            .putString("dns_list", dnsList.joinToString("\n"))
            .putString("vencimento", vencimento)
            .putString("nome_cliente", nomeCliente)
            .putString("whatsapp", whatsapp)
            .putInt("revendedor_id", revendedorId)
            .putString("logo_url", logoUrl)
            .putString("session_token", sessionToken)
            .putString("m3u_url", m3uUrl)
            .putLong("login_time", System.currentTimeMillis())
            .apply()
        // Branding is saved only for a positive reseller id; the default 0 leaves it untouched.
        if (revendedorId > 0) {
            getSharedPreferences("panel_branding", MODE_PRIVATE).edit()
                .putInt("revendedor_id", revendedorId)
                .putString("logo_url", logoUrl)
                .apply()
        }
        // Polling stops before leaving, so no queued poll runs on the finished activity.
        pararVerificacaoContinuaPainel()
        // Records whether a channel list for this dns and username is already on disk;
        // DownloadIntentConfigurer gets that flag when building the HomeActivity intent.
        val preserve = HomeDiskCache.channelsFile(this, dns, username).exists()
        startActivity(Intent(this, HomeActivity::class.java).apply(DownloadIntentConfigurer(preserve)))
        finish()
    }

    // Credenciais do painel: as chaves próprias, senão as do link M3U.
    fun montarCredenciaisPainel(payload: JSONObject?): JSONObject {
        val json = payload ?: JSONObject()
        val m3u = json.optString("m3u_url").trim().toHttpUrlOrNull()
        val base = m3u?.let {
            "${it.scheme}://${it.host}" + if (it.port != HttpUrl.defaultPort(it.scheme)) ":${it.port}" else ""
        }
        // Explicit keys win over values taken from the M3U link; a null payload or an invalid link
        // gives blank fields.
        return JSONObject()
            .put("dns", firstNotBlank(json.optString("dns"), base))
            .put("username", firstNotBlank(json.optString("username"), m3u?.queryParameter("username")))
            .put("password", firstNotBlank(json.optString("password"), m3u?.queryParameter("password")))
    }

    fun processarRespostaMacLookup(json: JSONObject, attemptId: Long, abrirPareamento: Boolean) {
        // Drops replies from an older attempt and any reply that arrives after the activity began
        // finishing.
        if (attemptId != currentLoginAttemptId || isFinishing) return
        when {
            // The order matters. A ready MAC with credentials syncs once with attempt 0. One that
            // is only registered starts polling. Otherwise the pairing dialog opens when allowed,
            // else the panel message is shown.
            statusOk(json) && json.optBoolean("access_ready") && json.optBoolean("mac_has_credentials") -> {
                setAuthUiLoading(true, "Preparando acesso...")
                thread { sincronizar(json, attemptId, 0) }
            }
            json.optBoolean("mac_registered") -> {
                textStatus.text = "MAC registrado. Aguardando a liberação do acesso no painel..."
                iniciarVerificacaoContinuaPainel(mac)
            }
            abrirPareamento -> abrirPareamento()
            else -> setAuthUiLoading(false, firstNotBlank(json.optString("message")).ifBlank { "MAC não liberado no painel" })
        }
    }

    // Em segundo plano: captura os valores da consulta e os entrega à thread de UI.
    private fun sincronizar(json: JSONObject, startedAt: Long, attempt: Int) {
        val credenciais = montarCredenciaisPainel(json)
        val username = credenciais.optString("username")
        val password = credenciais.optString("password")
        // The dns from the credentials is tried before the server list, with duplicates removed;
        // the result is null when none accepts.
        val dns = validarDnsComCredenciais(
            mergeDnsLists(listOf(credenciais.optString("dns")), extrairDnsList(json)), username, password
        )
        // The collected values go to LoginActivitySyncRunnable on the UI thread; attempt 0 marks a
        // one-shot sync and higher numbers mark a poll.
        runOnUiThread(
            LoginActivitySyncRunnable(
                startedAt, this, attempt, mac, username, password, dns, servidores(json),
                json.optString("m3u_url"), json.optString("status"), json.optString("message"),
                json.optString("reason"), DeclaredServerCountReader(json)
            )
        )
    }

    fun iniciarVerificacaoContinuaPainel(mac: String) {
        // Cancels any earlier series and takes a new id, so replies belonging to the old series no
        // longer match.
        pararVerificacaoContinuaPainel()
        val startedAt = SystemClock.elapsedRealtime()
        currentLoginAttemptId = startedAt
        var polls = 0
        val poll = object : Runnable {
            override fun run() {
                // A runnable that is no longer the active one exits, so a stopped or replaced
                // series sends no more requests.
                if (verificacaoContinua !== this) return
                // Polls are counted from 1; applySyncResponse stops the series at MAX_POLLS.
                val attempt = ++polls
                thread {
                    val json = ResellerPairingManager.panelPost(this@LoginActivity, "action" to "mac_lookup", "mac" to mac)
                        ?: JSONObject().put("message", "Sem conexão com o painel. Tentando novamente...")
                    sincronizar(json, startedAt, attempt)
                }
            }
        }
        verificacaoContinua = poll
        // The first poll runs after POLL_MS; applySyncResponse reposts the later ones.
        handler.postDelayed(poll, POLL_MS)
    }

    fun pararVerificacaoContinuaPainel() {
        // A request already running is not cancelled, but applySyncResponse drops its result once
        // verificacaoContinua is null.
        verificacaoContinua?.let(handler::removeCallbacks)
        verificacaoContinua = null
    }

    private fun abrirPareamento() {
        textStatus.text = "Gerando o código de pareamento..."
        thread {
            // Passes applicationContext, since the call blocks this thread and holds no activity
            // reference.
            val pairing = ResellerPairingManager.create(applicationContext, mac)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Requires status ok and a code of exactly four characters.
                if (pairing?.status != "ok" || pairing.code.length != 4) {
                    textStatus.text = "Não foi possível gerar o código de pareamento."
                    return@runOnUiThread
                }
                val codeView = TextView(this).apply { text = pairing.code; textSize = 48f; gravity = Gravity.CENTER }
                val stateView = TextView(this).apply { text = "Envie este código ao seu revendedor."; gravity = Gravity.CENTER }
                // Held in a Ref so PairingPollTask and the cancel button share one code value that
                // can change after the dialog opens.
                val activeCode = Ref.ObjectRef<String>().apply { element = pairing.code }
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Pareamento com o revendedor")
                    .setView(LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(codeView)
                        addView(stateView)
                    })
                    .setNegativeButton("Cancelar") { dialog, _ ->
                        dialog.dismiss()
                        // Cancels on the panel with whatever code is active at the moment of the
                        // tap.
                        thread(block = CancelPairingAction(this, mac, activeCode.element))
                    }
                    .show()
                // The Ref is filled after the task is built, so the task and scheduleNext can
                // repost the same runnable through it.
                val poll = Ref.ObjectRef<Runnable>()
                poll.element = PairingPollTask(
                    Ref.BooleanRef(), Ref.BooleanRef(), dialog, this, activeCode, mac, stateView, handler, poll, codeView
                )
                // The first poll runs at once on the UI thread; later ones go through
                // scheduleNext.
                poll.element.run()
            }
        }
    }

    companion object {
        /**
         * 24 hours in milliseconds.
         */
        private const val SESSION_MS = 24 * 60 * 60_000L
        private const val POLL_MS = 5_000L
        /**
         * 60 polls, 5 s apart: polling stops after about five minutes plus the time the requests
         * take.
         */
        private const val MAX_POLLS = 60
        private const val MAX_TEST_RETRIES = 3
        private const val TEST_RETRY_MS = 3_000L

        fun applySyncResponse(
            startedAt: Long,
            activity: LoginActivity,
            attempt: Int,
            mac: String?,
            username: String?,
            password: String?,
            dns: String?,
            servers: List<ServerItem>?,
            m3uUrl: String?,
            status: String?,
            message: String?,
            reason: String?,
            serverCount: Int?
        ) {
            // A continuous-check result that arrives after the check stopped is ignored too.
            val poll = activity.verificacaoContinua
            // Nothing happens for a stale series, a finishing activity, or a poll reply (attempt
            // above 0) that arrives after polling stopped.
            if (startedAt != activity.currentLoginAttemptId || activity.isFinishing || attempt > 0 && poll == null) return
            val lista = servers.orEmpty()
            // Success needs status ok, non-blank credentials, a validated dns, and at least as
            // many servers as declared. With serverCount 3 and two servers it counts as not ready;
            // a null count counts as 0.
            if (status == "ok" && !username.isNullOrBlank() && !password.isNullOrBlank() && !dns.isNullOrBlank() &&
                lista.size >= (serverCount ?: 0)
            ) {
                activity.salvarSessaoEProsseguir(
                    mac.orEmpty(), dns, username, password, lista.map { it.dns }, "", "", "", m3uUrl = m3uUrl.orEmpty()
                )
                return
            }
            // Uses the message first, then the reason, then a default text.
            val texto = activity.firstNotBlank(message, reason).ifBlank { "Acesso ainda não liberado no painel." }
            when {
                // A stopped series already returned above, so poll is null here only when attempt
                // is 0; a one-shot sync just unlocks the form.
                poll == null || attempt == 0 -> activity.setAuthUiLoading(false, texto)
                // On the 60th poll the series stops and the form unlocks.
                attempt >= MAX_POLLS -> {
                    activity.pararVerificacaoContinuaPainel()
                    activity.setAuthUiLoading(false, texto)
                }
                else -> {
                    activity.textStatus.text = texto
                    // Reposts the same runnable, which checks that it is still active before
                    // querying again.
                    activity.handler.postDelayed(poll, POLL_MS)
                }
            }
        }
    }
}

// Agenda a próxima consulta do pareamento, salvo se terminou, o diálogo fechou ou a tela está saindo.
internal fun scheduleNext(
    completed: Ref.BooleanRef,
    dialog: AlertDialog,
    activity: LoginActivity,
    handler: Handler,
    poll: Ref.ObjectRef<Runnable>,
    delayMs: Long
) {
    // Nothing is posted once pairing has completed, the dialog has closed or the activity is
    // finishing; poll.element is read at the moment of the call.
    if (completed.element || !dialog.isShowing || activity.isFinishing) return
    handler.postDelayed(poll.element, delayMs)
}
