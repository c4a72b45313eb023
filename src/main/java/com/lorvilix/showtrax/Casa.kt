package com.lorvilix.showtrax

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.json.JSONTokener

/** Dirección base de los recursos de ShowTrax. */
const val SHOW_TRAX_URL = "https://cdn.example/ShowTrax/"

/**
 * El puente entre la página (en un WebView) y lo nativo del teléfono: audio, banco, micrófono,
 * cámaras y los satélites conectados. La página llama por StxAndroid (ver Puerta y PUENTE).
 */
object Casa {

    private const val TAG = "ShowTrax"
    // lo que este teléfono todavía no tiene enchufado — se guarda sin repetirse
    val pendientes = linkedSetOf<String>()

    // para qué sirve cada una de esas funciones, en pocas palabras (se avisa UNA vez por sesión)
    private val QUE_HACE = mapOf(
        "pad" to "El pad MIDI", "abrirPantalla" to "La pantalla grande",
        "apunte" to "El APUNTE", "papel" to "El papel de dibujo",
        "cubo" to "La rutina del cubo", "otras" to "Recibir de otras apps",
        "camaraVirtual" to "La cámara virtual", "importarPresentacion" to "Importar la presentación",
        "giro" to "Girar la cámara", "mixto" to "El modo mixto",
        "sonda" to "La sonda Bluetooth", "recorrido" to "El recorrido")

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Reading act before crear has run throws, because it is lateinit.
     */
    lateinit var act: MainActivity
    var web: WebView? = null
        private set

    fun papelTexto(): String = Enlace.papel.texto

    /** Construye el WebView una sola vez; si ya existe, devuelve el mismo. */
    @SuppressLint("SetJavaScriptEnabled")
    fun crear(a: MainActivity): WebView {
        act = a
        // act is updated before this return, so a reused WebView starts activities and shows
        // toasts from the newest MainActivity.
        web?.let { return it }

        // los avisos del motor de audio van a la página
        Motor.alAvisar = { avisarAudio(it) }
        // el estado del micrófono: solo se manda si está encendido o si cambió, para no meter ruido;
        // si hay invitados, también les llega a ellos
        var ultimoMic = ""
        // The first event is always sent because ultimoMic starts empty. After that, while the mic
        // is off, only a changed event is sent.
        Microfono.alCambiar = { ev ->
            val txt = ev.toString()
            if (Microfono.encendido || txt != ultimoMic) {
                ultimoMic = txt
                js("window.__stxMic && window.__stxMic($txt)")
                if (Servidor.hayInvitados) Servidor.difundir(
                    JSONObject(txt).put("tipo", "micEstado").put("cam", Camaras.enPantalla))
            }
        }
        // si esta app está en modo desarrollo, se pueden inspeccionar todos los WebView desde Chrome
        // en la computadora
        if ((a.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        val w = WebView(a).apply {
            setBackgroundColor(Color.BLACK)
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true          // para que guarde los ajustes
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false   // el audio no espera a que se toque
                cacheMode = WebSettings.LOAD_NO_CACHE      // siempre la versión de la red, no la guardada
                allowFileAccess = false
                textZoom = 100                    // que no se achique ni se agrande solo
            }
            // vibracioncita al tocar
            isHapticFeedbackEnabled = true

            // la "línea directa": la página llama a StxAndroid.stx / audio / app
            addJavascriptInterface(Puerta(), "StxAndroid")
            // si el WebView lo permite, el puente entra antes que cualquier script de la página
            val puedeAntes = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            if (puedeAntes) WebViewCompat.addDocumentStartJavaScript(this, PUENTE, setOf("*"))

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // sin inyección temprana, el puente se pone al empezar cada carga
                    if (!puedeAntes) view.evaluateJavascript(PUENTE, null)
                }
                // This also runs after the seed loads, so the licence, the bank and the device
                // state are sent to it too. cargadoDesde is in epoch milliseconds.
                override fun onPageFinished(view: WebView, url: String?) { cargoBien = true; cargadoDesde = System.currentTimeMillis(); alCargar() }
                // Only main-frame failures open the seed. Failed images, scripts or other
                // subresources are ignored.
                override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                    // si falla la página principal, se abre la semillita de adentro
                    if (req.isForMainFrame) abrirSemilla()
                }

                // lo que no es de la página se abre afuera, en otra app
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url.toString()
                    // Only this prefix stays in the WebView. Any other URL is handed to another
                    // app, runCatching ignores the failure when no app can open it, and the
                    // WebView never navigates there.
                    if (u.startsWith("https://pagina.example/stx/")) return false
                    runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
                    return true
                }
            }
            // los <input type=file> abren el selector del teléfono
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                    // Returning true hands cb to escogerArchivo, which is then responsible for
                    // answering it.
                    act.escogerArchivo(p.createIntent(), cb); return true
                }
            }
        }
        // web is set before loading, so an early main-frame error or the ten-second timer finds it
        // in abrirSemilla.
        web = w
        w.loadUrl("https://pagina.example/stx/")
        // si a los diez segundos la página seguía sin cargar, se abre la semillita de una vez
        principal.postDelayed({ if (!cargoBien) abrirSemilla() }, 10_000)
        return w
    }

    // si la página no cargó se abre la semillita de adentro, con el dominio de la página como base
    internal fun abrirSemilla() {
        val w = web ?: return
        val html = runCatching {
            act.assets.open("semilla.html").bufferedReader().readText()
        }.getOrNull() ?: return
        // This is set before loading so the pending timer does not open the seed again. If the
        // asset is missing, the method returns earlier and nothing changes.
        cargoBien = true   // que no se vuelva a insistir
        // It uses the same base as the real page, so the prefix check in shouldOverrideUrlLoading
        // keeps the seed's own links inside the WebView.
        w.loadDataWithBaseURL("https://pagina.example/stx/", html, "text/html", "utf-8", null)
    }

    /** La página (o la semillita) ya cargó. */
    var cargoBien = false
    var cargadoDesde = 0L
    /**
     * It starts as null, so the first state that has listaV always sends the list.
     */
    private var huellaLista: Int? = null   // última versión de la listita mandada a los conectados

    /**
     * js() can be called from any thread because it always posts to the main thread. It does
     * nothing if the WebView was never built.
     */
    fun js(code: String) { principal.post { web?.evaluateJavascript(code, null) } }

    /** Al terminar de cargar: licencia, banco y estado de los aparatos. */
    internal fun alCargar() {
        // sin compra por Play: a la página se le dice que la licencia está completa
        js("window.__stxLicencia && window.__stxLicencia({completo:true})")
        mandarBanco()
        mandarEstadoAparatos()
    }

    /** La lista de archivos del banco, para la página. */
    fun mandarBanco() {
        Thread {
            val l = Almacen.lista().toString()
            js("window.__stxBanco && window.__stxBanco($l)")
        }.start()
    }

    /** Qué anda enchufado, para la lucecita de la página (lector, MIDI y reloj van apagados). */
    fun mandarEstadoAparatos() {
        val e = JSONObject().put("lector", false).put("midi", 0)
            .put("midiNombre", "")
            .put("papel", Enlace.papel.texto)
            // cuántos invitados están conectados
            .put("companeros", Servidor.invitados.size)
            .put("reloj", false)
        js("window.__stxEstado && window.__stxEstado($e)")
    }

    // ============================================================ la línea directa

    /** El estado de la página: si el servidor está abierto, se reparte a los invitados. */
    private fun atenderStx(json: String) {
        val m = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (Servidor.abierta) {
            // This sends a copy, so adding tipo and cam does not change m before repartirLista
            // reads it.
            val e = JSONObject(m.toString()).put("tipo", "estado").put("cam", Camaras.enPantalla)
            Servidor.difundir(e)
            repartirLista(m)
        }
    }

    /** Se pide la listita a la página y se manda a los conectados. */
    private fun repartirLista(estado: JSONObject) {
        if (!estado.has("listaV")) return
        val huella = estado.optInt("listaV")
        // solo si cambió la versión o alguien la pidió
        if (huellaLista != huella || Servidor.pidenLista) {
            Servidor.pidenLista = false
            // This calls evaluateJavascript directly instead of js() because atenderStx only runs
            // through Puerta's post, so it is already on the main thread.
            web?.evaluateJavascript("window.__stxLista && window.__stxLista()") { v ->
                val texto = runCatching { JSONTokener(v).nextValue() as? String }.getOrNull() ?: return@evaluateJavascript
                // The version is stored only after a usable reply, so a failed reply leaves
                // huellaLista unchanged and a later state with a different listaV asks again.
                huellaLista = huella
                Servidor.difundir(JSONObject().put("tipo", "lista").put("json", texto))
            }
        }
    }

    /** Los avisos del audio a la página: prendió, se paró, banco… */
    private fun avisarAudio(ev: JSONObject) {
        js("window.__stxAudioEvento && window.__stxAudioEvento($ev)")
    }

    /** Órdenes de audio de la página al motor y al banco. */
    private fun atenderAudio(json: String) {
        val m = runCatching { JSONObject(json) }.getOrNull() ?: return
        val inst = m.optString("inst")
        val fade = m.optDouble("fade", 0.0)
        when (m.optString("op")) {
            "tocar" -> Motor.tocar(inst, m.optString("id"), m.optDouble("desde", 0.0),
                m.optDouble("vol", 1.0), m.optDouble("fadeIn", 0.0), m.optBoolean("loop"))
            "parar" -> Motor.parar(inst, fade)
            "pausar" -> {
                // "pausar" = para y devuelve la posición exacta
                val pos = Motor.pausar(inst, fade)
                avisarAudio(JSONObject().put("tipo", "pausa").put("inst", inst).put("pos", pos))
            }
            "pararTodo" -> Motor.pararTodo(fade)
            "maestro" -> Motor.maestro(m.optDouble("v", 1.0))
            "salida" -> Motor.salida(m.optDouble("v", 1.0))
            "agacha" -> Motor.agachar(inst, m.optDouble("a", 1.0), m.optDouble("rampa", 0.2))
            "vol" -> Motor.volumen(inst, m.optDouble("v", 1.0), m.optDouble("rampa", 0.0))
            // el duck maestro también se reparte a los invitados
            "duckMaestro" -> {
                val v = m.optDouble("v", 1.0)
                Motor.duck(v, m.optDouble("rampa", 0.35))
                // Guests receive the same level v, but not the ramp.
                Servidor.difundir(JSONObject().put("tipo", "duck").put("v", v))
            }
            "guardar" -> { Thread {   // guardar el archivo puede costar: fuera del hilo principal
                val ok = Almacen.guardar(m.optString("id"), m.optString("ext"), m.optString("b64"))
                avisarAudio(JSONObject().put("tipo", "guardado").put("id", m.optString("id")).put("ok", ok))
            }.start() }
            "espacio" -> { val (n, mb) = Almacen.resumen()
                avisarAudio(JSONObject().put("tipo", "espacio").put("archivos", n).put("mb", mb)) }
            "banco" -> mandarBanco()
            "borrarAudio" -> { Almacen.borrar(m.optString("id")); mandarBanco() }
            "importarAudio" -> importarAudio(m.optString("destino", "show"))
            "renombrar" -> renombrar(m.optJSONObject("mapa"))
            "tiene" -> {
                val id = m.optString("id")
                avisarAudio(JSONObject().put("tipo", "tiene").put("id", id).put("ok", Almacen.tiene(id)))
            }
            "posicion" -> {
                val pos = Motor.posicion(inst)
                avisarAudio(JSONObject().put("tipo", "pos").put("inst", inst).put("pos", pos))
            }
        }
    }

    /** Las órdenes de la app. Lo que todavía no está en Android se anota y se avisa una vez. */
    private fun atenderApp(json: String) {
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        val op = obj.optString("op")
        when (op) {
            "importarAudio" -> importarAudio(obj.optString("destino", "show"))
            "renombrar" -> renombrar(obj.optJSONObject("mapa"))
            "exportar" -> exportar(obj.optString("nombre", "showtrax.json"), obj.optString("json"))
            "pedirCompleto" -> aviso("En esta versión de prueba Show Trax ya viene completo. La compra por Google Play llega después.")
            "banco", "espacio", "borrarAudio" -> atenderAudio(json)
            "mic" -> Microfono.orden(obj.optString("que"), if (obj.has("v")) obj.optDouble("v") else null)
            "camaraManual" -> Camaras.alternar()
            "camaraFuera" -> Camaras.quitar()
            // todo lo que le pega a la PANTALLA GRANDE se manda a todos los satélites juntos,
            // con la hora en que tiene que pegarle
            "video", "videoBase", "videoNegro" -> aSatelites(op, obj)
            // lo que todavía no hay en Android se anota
            else -> {
                // pendientes is a linked set, so repeats are kept once, in first-seen order.
                pendientes += op
                Log.i(TAG, "todavía no en Android: $op")
                // se avisa UNA vez por función (y no por cada toque), solo las que están en QUE_HACE
                val que = QUE_HACE[op]
                // add() returns false for an op already warned about, so each op gets one toast
                // per process. Ops missing from QUE_HACE are only logged and recorded.
                if (que != null && avisadas.add(op))
                    aviso("$que todavía no está en la versión de Android")
            }
        }
    }
    private val avisadas = HashSet<String>()

    /** Un mensajito corto en pantalla. */
    private fun aviso(t: String) {
        Toast.makeText(act, t, Toast.LENGTH_LONG).show()
    }

    /** Se escogen uno o varios audios, se copian al banco y se le avisa a la página cuáles entraron. */
    private fun importarAudio(destino: String) {
        act.escogerAudio { uris: List<Uri> ->
            if (uris.isEmpty()) return@escogerAudio
            // el copiar puede costar: fuera del hilo principal
            Thread {
                val ids = org.json.JSONArray()
                // Files whose import returns null are skipped, so ids lists only the ones that
                // entered the bank.
                for (u in uris) Almacen.importar(act, u)?.let { ids.put(it) }
                mandarBanco()
                // el destino va entre comillas simples en el JS: se le quitan las suyas
                val d = destino.replace("'", "")
                js("window.__stxImportados && window.__stxImportados($ids, '$d')")
            }.start()
        }
    }

    /** La página renombró audios ({antes: después}): el banco aplica los cambios y se los devuelve
     *  a la página por `window.__stxRenombrados`. */
    private fun renombrar(mapa: JSONObject?) {
        mapa ?: return
        val m = HashMap<String, String>()
        // Non-string values become their string form through optString.
        mapa.keys().forEach { k -> m[k] = mapa.optString(k) }
        val cambios = JSONObject(Almacen.renombrar(m))
        js("window.__stxRenombrados && window.__stxRenombrados($cambios)")
        mandarBanco()
    }

    /** Guarda el show en un archivo y abre el menú de compartir. */
    private fun exportar(nombre: String, texto: String) {
        // Slashes are replaced so the file stays inside exportar, for example "show/uno" becomes
        // "show-uno". A blank name falls back to showtrax.json, and a file with the same name is
        // overwritten.
        val limpio = nombre.replace("/", "-").ifBlank { "showtrax.json" }
        val dir = java.io.File(act.cacheDir, "exportar").apply { mkdirs() }
        val f = java.io.File(dir, limpio)
        f.writeText(texto)
        // The authority must match a FileProvider declared for this package, and cacheDir/exportar
        // must be within its paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".archivos", f)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)   // que el que lo recibe pueda leerlo
        }
        act.startActivity(Intent.createChooser(i, "Mandar el show"))
    }

    // ============================================================ a los satélites (la pantalla grande)

    private fun haySatelite(): Boolean =
        Servidor.invitados.values.any { it == Papel.SATELITE.texto }

    /** Manda la orden a todos los satélites con la misma hora ("cuando"), con un cachito de
     *  margen para que todos lleguen antes de que llegue la hora. */
    private fun aSatelites(op: String, desde: JSONObject) {
        // With no satellite connected the order is dropped, and only "pantalla" is recorded.
        if (!haySatelite()) { pendientes += "pantalla"; return }   // ni conectada: pendiente, y a seguir
        // The value is in epoch seconds, not milliseconds. For example, 1700000000.000 becomes
        // 1700000000.3, leaving 0.3 s for every satellite to receive it. Only the camera and video
        // lines carry cuando; base, negro and dispara act on arrival.
        val cuando = System.currentTimeMillis() / 1000.0 + 0.3
        val linea = when (op) {
            "videoBase" -> JSONObject().put("tipo", "base").put("salida", desde.optDouble("salida", 0.0))
            "videoNegro" -> JSONObject().put("tipo", "negro").put("salida", desde.optDouble("salida", 0.0))
            else -> when (val nombre = desde.optString("nombre")) {
                "__camara__" -> JSONObject()
                    .put("tipo", "camara").put("entrada", desde.optDouble("entrada", 0.0)).put("cuando", cuando)
                else -> when {
                    nombre.startsWith("__img__:") -> JSONObject().put("tipo", "dispara").put("que", "img")
                        .put("nombre", nombre.removePrefix("__img__:")).put("fundido", desde.optDouble("entrada", 0.0))
                    nombre.startsWith("__png__:") -> JSONObject().put("tipo", "dispara").put("que", "png")
                        .put("nombre", nombre.removePrefix("__png__:"))
                    nombre == "__pngoff__" -> JSONObject().put("tipo", "dispara").put("que", "pngoff")
                    nombre == "__titoff__" -> JSONObject().put("tipo", "dispara").put("que", "titoff")
                    // Any other "__" name is recorded as pending and yields null, so nothing is
                    // broadcast.
                    nombre.startsWith("__") -> { pendientes += nombre; null }   // otra cosa todavía no
                    else -> JSONObject().put("tipo", "video").put("nombre", nombre)
                        .put("entrada", desde.optDouble("entrada", 0.0))
                        .put("salida", desde.optDouble("salida", 0.0))
                        .put("congelar", desde.optBoolean("congelar"))
                        .put("audio", desde.optBoolean("audio"))
                        .put("vol", desde.optDouble("vol", 1.0))
                        .put("limpio", desde.optBoolean("limpio"))
                        .put("cuando", cuando)
                }
            }
        }
        linea?.let { Servidor.difundir(it) }
    }

    /** Lo que mandan los invitados: avisos del satélite, comandos, tarjetas y textos. */
    fun ordenDeInvitado(m: JSONObject) {
        when (m.optString("tipo")) {
            "faltaEnSatelite" -> {
                aviso("Al satélite le falta ${m.optString("cosa")} «${m.optString("nombre")}»")
            }
            // comando de la pantalla de un compañero: se baja a la página
            "cmd" -> {
                val que = m.optString("que")
                when {
                    que == "cue" -> {
                        val id = m.optString("id")
                        // quote() produces an escaped JS string literal, so a guest's id cannot
                        // break out of the call.
                        js("window.__stxCue && window.__stxCue(${JSONObject.quote(id)})")
                    }
                    que == "maestro" -> js("window.__stxMaestro && window.__stxMaestro(${m.optDouble("v", 1.0)})")
                    que == "salida" -> js("window.__stxSalida && window.__stxSalida(${m.optDouble("v", 1.0)})")
                    que.startsWith("mic") -> Microfono.orden(que, if (m.has("v")) m.optDouble("v") else null)
                    // This catch-all must stay after the specific cases. An empty que matches
                    // nothing and is ignored.
                    que.isNotEmpty() -> js("window.__stxCmd && window.__stxCmd(${JSONObject.quote(que.lowercase())})")
                }
            }
            // uid de tarjeta desde un compañero: solo letras y números, a la página
            "tag" -> m.optString("uid").filter { it.isLetterOrDigit() }.takeIf { it.isNotEmpty() }
                ?.let { js("window.__stxTag && window.__stxTag(${JSONObject.quote(it)})") }
            // el texto se reparte a todos los invitados
            "textoPantalla" -> {
                Servidor.difundir(JSONObject().put("tipo", "textoPantalla").put("texto", m.optString("texto")))
            }
        }
    }

    /** Lo que la página llama por StxAndroid; todo se atiende en el hilo principal. */
    private class Puerta {
        /**
         * JavascriptInterface methods run on a WebView background thread, so each order is queued
         * onto the main thread. The Boolean returned is whether post queued it.
         */
        @JavascriptInterface fun stx(json: String): Boolean = principal.post { atenderStx(json) }
        @JavascriptInterface fun audio(json: String): Boolean = principal.post { atenderAudio(json) }
        @JavascriptInterface fun app(json: String): Boolean = principal.post { atenderApp(json) }
    }

    /** El puente que se inyecta en la página: arma window.webkit.messageHandlers (la forma de
     *  WKWebView) sobre StxAndroid, y las entradas __stxMidi / __stxTag. */
    internal val PUENTE = """(function(){
  function puerta(n){ return { postMessage: function(m){
    try{ StxAndroid[n](JSON.stringify(m)); }catch(e){} } }; }
  window.webkit = window.webkit || {};
  window.webkit.messageHandlers = { stx: puerta('stx'), audio: puerta('audio'), app: puerta('app') };
  window.__stxMidi = function(a,b,c){ try{ if(typeof onMidi === 'function') onMidi({data:[a,b,c]}); }catch(e){} };
  window.__stxTag  = function(id){ try{ if(typeof onTag === 'function') onTag(String(id)); }catch(e){} };
  window.__stxNativo = true;
  window.__stxMac = false;
  window.__stxAndroid = true;
  // (el iPhone le reserva a sus botones un hueco en la fila de pelotitas; aquí la antena
  //  va junto al logo, así que la fila se queda entera y no se corta «RELOJ»)
  // dentro de la app manda siempre la versión de verdad, no la guardada
  if(navigator.serviceWorker && navigator.serviceWorker.getRegistrations){
    navigator.serviceWorker.getRegistrations().then(function(rs){ rs.forEach(function(r){ r.unregister(); }); }).catch(function(){});
  }
})();"""
}
