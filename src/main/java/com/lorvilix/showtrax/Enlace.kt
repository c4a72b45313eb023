package com.lorvilix.showtrax

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * El enlace de la app con el centro: quién soy, qué centros hay en la red,
 * el tubo TCP y los espejos del show (estado, lista, bitácora, reloj
 * compartido, recado).
 */
object Enlace {

    /**
     * Also the default port when a typed address has none.
     */
    const val PUERTO = 7703
    private const val TIPO_SERVICIO = "_showtraxred._tcp."

    // ── Quién soy ──
    var papel: Papel by mutableStateOf(Papel.SOLO)
    var miNombre: String = "Android"
        private set

    /** true cuando el aparato no tiene papel guardado (o el guardado ya no
     *  está disponible) y todavía no aprieta su tarjeta; [ponerPapel] lo
     *  apaga. */
    var porEscoger by mutableStateOf(false)

    // ── El show ──
    var centros by mutableStateOf<List<Centro>>(emptyList())
    var conectado by mutableStateOf<Centro?>(null)
    var buscando by mutableStateOf(false)
    var aviso by mutableStateOf("")
    var bitacora by mutableStateOf<List<Apunte>>(emptyList())
    var pistas by mutableStateOf<List<Pista>>(emptyList())
    var listaLlego by mutableStateOf(false)
    var recado by mutableStateOf("")
    /** Viaje de ida y vuelta en milisegundos. */
    var viaje by mutableStateOf<Long?>(null)
    /** Cuánto hay que sumarle a este reloj para tener la hora del centro,
     *  en segundos (de la medición con menor viaje). */
    var desfase by mutableStateOf(0.0)
        private set
    /** Si ya hubo una medición válida del reloj. Se apaga al enlazar otra
     *  vez — el desfase nuevo todavía no existe. */
    var relojMedido by mutableStateOf(false)
        private set

    /** El gemelo del show: lo que el centro dice que está prendido (llega
     *  en "estado"). */
    val show = EstadoDelShow()

    private val alPrincipal = Handler(Looper.getMainLooper())
    private val relojito = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** A qué centro se quiere estar enlazado: si el enlace se cae, se
     *  vuelve a entrar solo. [soltar] lo borra. */
    private var quiereEstar: Centro? = null
    private const val PREFS = "showtrax"
    private var prefs: SharedPreferences? = null
    /** El último centro (por nombre): al aparecer en la red se vuelve a él. */
    private var ultimoCentro: String? = null
    /** Un solo latido a la vez. */
    private var latido: Thread? = null

    private var nsd: NsdManager? = null
    private var descubriendo: NsdManager.DiscoveryListener? = null
    // Servicios encontrados que esperan resolverse, de a uno.
    private val porResolver = ArrayDeque<NsdServiceInfo>()
    private var resolviendo = false

    // El tubo.
    private var socket: Socket? = null
    private var salida: OutputStream? = null
    // Las escrituras van por un solo hilo aparte; si ya hay tres cuadros de
    // video sin salir, el siguiente se tira.
    private val escritor = Executors.newSingleThreadExecutor()
    /**
     * Frames queued on the writer but not yet written.
     */
    private val enVuelo = AtomicInteger(0)

    // El reloj compartido: los t1 de cada medición pendiente y las muestras
    // recientes — la de menor viaje es la que mejor mide el desfase.
    private val misPreguntas = ArrayDeque<Double>()       // momentos t1, en segundos
    private val muestras = ArrayList<Pair<Double, Double>>() // viaje (s), desfase (s)

    /** Arranca: nombre del aparato, papel guardado y el descubrimiento de
     *  centros. */
    fun arrancar(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var rabito = p.getString("rabito", null)
        if (rabito == null) {
            // The random suffix is made once and saved, so the name stays the same across
            // launches.
            rabito = (100..999).random().toString()
            p.edit().putString("rabito", rabito).apply()
        }
        // For example, "Pixel 7·482". The model name is cut to 16 characters.
        miNombre = ((Build.MODEL ?: "Android").take(16)) + "·" + rabito
        p.getString("papel", null)?.let {
            // An unknown saved name falls back to SOLO; the check below can still replace it.
            papel = runCatching { Papel.valueOf(it) }.getOrDefault(Papel.SOLO)
        }
        // Sin papel guardado, o con uno que ya no está disponible, se
        // arranca como Monitor y se enseña el catálogo.
        if (p.getString("papel", null) == null || !papel.disponible) {
            papel = Papel.MONITOR
            porEscoger = true
        }
        nsd = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        prefs = p
        ultimoCentro = p.getString("ultimoCentro", null)
    }

    /** Apretar una tarjeta del catálogo: el aparato cambia de papel en
     *  vivo. El papel queda guardado. */
    fun ponerPapel(ctx: Context, nuevo: Papel) {
        // A role that is not available is ignored; nothing is saved or changed.
        if (!nuevo.disponible) return
        val antes = papel
        porEscoger = false
        papel = nuevo
        // Si deja de ser satélite, se apaga lo del satélite.
        if (antes == Papel.SATELITE && nuevo != Papel.SATELITE) Satelite.apagar()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("papel", nuevo.name).apply()
        if (nuevo.llevaElShow) {
            // Lleva el show: suelta el enlace, deja de buscar y abre el
            // servidor.
            soltar(); dejarDeBuscar(); Servidor.abrir(ctx, miNombre)
        } else {
            if (antes.llevaElShow) {
                Servidor.cerrar()
                Motor.pararTodo(0.0)
            }
            // Si ya está enlazado, presentarse con el papel nuevo; si no,
            // se presenta al enlazarse.
            if (socket != null) {
                decirQuienSoy()
                if (nuevo == Papel.SATELITE) ponerEnHora()
            }
        }
        Pantalla.revisar()
        Casa.mandarEstadoAparatos()
    }

    // ═════════ DESCUBRIR ═════════════════════════════════════════════════════

    fun buscar() {
        val n = nsd ?: return
        // Only one discovery at a time. The listener is cleared on stop or failure so buscar can
        // start again.
        if (descubriendo != null) return
        enPantalla { centros = emptyList(); buscando = true; aviso = "Buscando el centro…" }
        val oye = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(tipo: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Solo servicios Showtrax.
                if (info.serviceType?.contains("showtraxred") != true) return
                porResolver.addLast(info)
                seguirResolviendo()
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                enPantalla { centros = centros.filterNot { it.nombre == info.serviceName } }
            }
            override fun onDiscoveryStopped(tipo: String) { enPantalla { buscando = false } }
            // Clearing the listener lets a later buscar retry.
            override fun onStartDiscoveryFailed(tipo: String, err: Int) { enPantalla { buscando = false; aviso = "La red no deja buscar (error $err)" }; descubriendo = null }
            override fun onStopDiscoveryFailed(tipo: String, err: Int) { descubriendo = null }
        }
        descubriendo = oye
        runCatching { n.discoverServices(TIPO_SERVICIO, NsdManager.PROTOCOL_DNS_SD, oye) }
            .onFailure { enPantalla { buscando = false; aviso = "No pudo buscar: ${it.message}" } }
    }

    fun dejarDeBuscar() {
        val n = nsd; val oye = descubriendo
        descubriendo = null
        enPantalla { buscando = false }
        if (n != null && oye != null) runCatching { n.stopServiceDiscovery(oye) }
    }

    // De a un resolveService a la vez.
    private fun seguirResolviendo() {
        // Resolves are queued and run one at a time; NsdManager rejects overlapping resolves on
        // many Android versions.
        if (resolviendo) return
        val info = porResolver.removeFirstOrNull() ?: return
        val n = nsd ?: return
        resolviendo = true
        n.resolveService(info, object : NsdManager.ResolveListener {
            // A failed resolve just moves on to the next queued service.
            override fun onResolveFailed(si: NsdServiceInfo, err: Int) { resolviendo = false; seguirResolviendo() }
            override fun onServiceResolved(si: NsdServiceInfo) {
                resolviendo = false
                val host = si.host?.hostAddress
                if (host != null) {
                    val c = Centro(si.serviceName ?: "centro", host, si.port)
                    enPantalla {
                        // Cada host una sola vez.
                        if (centros.none { it.host == c.host }) centros = centros + c
                        aviso = "Encontrado: ${c.nombre}"
                        // Si es el último centro (por nombre), volver solo.
                        if (c.nombre == ultimoCentro && conectado == null && socket == null) {
                            aviso = "Volviendo a ${c.nombre}…"
                            conectar(c)
                        }
                    }
                }
                seguirResolviendo()
            }
        })
    }

    // ═════════ ENLAZARSE Y SOLTAR ════════════════════════════════════════════

    fun conectar(c: Centro) {
        // Any previous tube is closed first, so its reader thread falls into its own finally.
        cerrarTubo()
        quiereEstar = c
        enPantalla { viaje = null; listaLlego = false; relojMedido = false }
        // Samples from a previous centre say nothing about this one's clock.
        synchronized(muestras) { muestras.clear() }
        Thread {
            val s = Socket()
            try {
                // With no Nagle delay, small lines like "hora?" leave at once, which keeps t1
                // close to the real send time. Connecting gives up after 6000 ms.
                s.tcpNoDelay = true; s.connect(InetSocketAddress(c.host, c.puerto), 6000)
                socket = s; salida = s.getOutputStream()
                enPantalla { conectado = c; aviso = "Enlazado con ${c.nombre}" }
                ultimoCentro = c.nombre
                prefs?.edit()?.putString("ultimoCentro", c.nombre)?.apply()
                apuntar(null, "enlazado con ${c.nombre}")
                decirQuienSoy()
                mandar(mapOf("tipo" to "pideLista"))
                contarCamara()
                medirViaje()
                if (papel == Papel.SATELITE) ponerEnHora()
                arrancarLatido()
                val lector = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                while (true) {
                    // readLine returns null when the centre closes the stream. That ends the loop
                    // and runs the finally block.
                    val linea = lector.readLine() ?: break
                    if (linea.isNotBlank()) atender(linea)
                }
            } catch (e: Exception) {
                enPantalla { aviso = "No entró: ${e.message}" }
                apuntar(null, "✗ ${e.message}")
            } finally {
                // If another conectar already opened its own tube, this thread closes only its own
                // socket and leaves that link alone.
                if (socket != null && socket !== s) { runCatching { s.close() }; return@Thread }
                // El enlace cayó: si todavía se quiere estar enlazado, volver
                // a entrar después de un respiro ([soltar] borra quiereEstar).
                val estaba = conectado?.nombre
                cerrarTubo()
                enPantalla { Emisor.parar() }
                enPantalla { conectado = null; viaje = null
                    if (estaba != null) aviso = "Se cayó el enlace — volviendo a entrar" }
                val volver = quiereEstar
                if (volver != null) {
                    Thread.sleep(2500)
                    // Reconnect only if nobody called soltar or picked another centre during the
                    // pause, and no tube has opened since. The new conectar starts its own thread
                    // and this one ends.
                    if (quiereEstar == volver && socket == null) conectar(volver)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** El latido del reloj: medir cada 8 s mientras haya enlace. */
    private fun arrancarLatido() {
        // Only one heartbeat runs. It ends when the tube closes, and the next connect starts a
        // fresh one.
        if (latido?.isAlive == true) return
        latido = Thread {
            // It sleeps first because conectar already measured once right after connecting.
            while (socket != null) { Thread.sleep(8000); if (socket == null) break; medirViaje() }
        }.apply { isDaemon = true; start() }
    }

    /** Conectar a mano tecleando la dirección (host o host:puerto). */
    fun conectarA(direccion: String) {
        val d = direccion.trim(); if (d.isEmpty()) return
        val par = d.split(":")
        // For example, "sala:8000" gives host "sala" and port 8000. A missing or non-numeric port
        // falls back to PUERTO.
        conectar(Centro(host = par[0], nombre = par[0], puerto = par.getOrNull(1)?.toIntOrNull() ?: PUERTO))
    }

    /** Soltar el enlace Y olvidar el centro (no vuelve solo). */
    fun soltar() {
        quiereEstar = null
        ultimoCentro = null
        prefs?.edit()?.remove("ultimoCentro")?.apply()
        cerrarTubo()
        enPantalla { conectado = null; viaje = null }
    }

    private fun cerrarTubo() { runCatching { socket?.close() }; socket = null; salida = null }

    // ═════════ MANDAR al centro ══════════════════════════════════════════════

    private fun decirQuienSoy() =
        mandar(mapOf("tipo" to "hola", "papel" to papel.texto, "nombre" to miNombre))

    /** Manda un mensaje al centro, sin los valores nulos. */
    fun mandar(mapa: Map<String, Any?>) {
        mandarJson(JSONObject(mapa.filterValues { it != null }))
    }

    /** Un comando al centro. */
    fun cmd(que: String) {
        mandar(mapOf("tipo" to "cmd", "que" to que))
    }

    /** Disparar una pista de la lista, por id. */
    fun disparar(id: String) {
        mandar(mapOf("tipo" to "cmd", "que" to "cue", "id" to id))
    }

    // ═════════ LA HORA COMPARTIDA ════════════════════════════════════════════

    /** Preguntarle la hora al centro. t1 lleva el momento de salida en
     *  segundos desde la época, con decimales. */
    fun medirViaje() {
        // Seconds since the epoch, with millisecond decimals.
        val t1 = System.currentTimeMillis() / 1000.0
        synchronized(misPreguntas) {
            misPreguntas.addLast(t1)
            // Only the 24 newest questions are kept. A late answer to a dropped question no longer
            // matches and is ignored.
            while (misPreguntas.size > 24) misPreguntas.removeFirst()
        }
        mandar(mapOf("tipo" to "hora?", "t1" to t1))
    }

    // Ráfaga de 8 mediciones para ponerse en hora mientras haya enlace.
    private fun ponerEnHora() = Thread {
        // A burst of 8 measurements 200 ms apart, about 1.6 s, to fill the samples quickly. It
        // stops early if the tube closes.
        repeat(8) { if (socket != null) { medirViaje(); Thread.sleep(200) } }
    }.apply { isDaemon = true }.start()

    /** Hora de red de este aparato (segundos desde la época): el reloj del
     *  sistema corregido por el desfase. */
    fun ahora(): Double = System.currentTimeMillis() / 1000.0 + desfase

    private fun llegaHora(m: JSONObject) {
        val t4 = System.currentTimeMillis() / 1000.0
        val t1 = m.optDouble("t1", Double.NaN)
        if (t1.isNaN()) return
        val mia = synchronized(misPreguntas) {
            // A reply counts as ours only if its t1 matches a pending question to within half a
            // millisecond. t1 has millisecond steps, so this tolerates rounding in the JSON round
            // trip without letting two different questions match.
            val i = misPreguntas.indexOfFirst { kotlin.math.abs(it - t1) < 0.0005 }
            if (i >= 0) { misPreguntas.removeAt(i); true } else false
        }
        // Solo respuestas a preguntas pendientes de este aparato.
        if (!mia) return
        val t2 = m.optDouble("t2", Double.NaN)
        val t3 = m.optDouble("t3", Double.NaN)
        if (!t2.isNaN() && !t3.isNaN()) {
            val idaVuelta = (t4 - t1) - (t3 - t2)   // lo que tardó de verdad la red
            // Four-timestamp offset. Example: t1=100.000, t2=105.010, t3=105.012, t4=100.030 gives
            // dif=(5.010+4.982)/2=4.996 s, and on the line above idaVuelta=0.030-0.002=0.028 s.
            val dif = ((t2 - t1) + (t3 - t4)) / 2   // desfase de esta muestra
            val mejor = synchronized(muestras) {
                muestras.add(idaVuelta to dif)
                // Only the 12 newest samples are kept, so an old lucky measurement eventually ages
                // out.
                while (muestras.size > 12) muestras.removeAt(0)
                // The sample with the smallest round trip wins because its offset has the least
                // network asymmetry in it. The list is never empty here, since one sample was just
                // added.
                muestras.minByOrNull { it.first }!!
            }
            enPantalla {
                // The round trip can come out negative if the centre reports more time between t2
                // and t3 than passed locally; it is shown as 0.
                viaje = (idaVuelta * 1000).toLong().coerceAtLeast(0)
                desfase = mejor.second
                relojMedido = true
            }
        } else {
            // Sin t2/t3 — al menos queda el ida y vuelta suelto.
            enPantalla { viaje = ((t4 - t1) * 1000).toLong() }
        }
    }

    // ═════════ ATENDER lo que llega del centro ═══════════════════════════════

    private fun atender(linea: String) {
        // Lines that are not valid JSON are ignored.
        val m = runCatching { JSONObject(linea) }.getOrNull() ?: return
        when (m.optString("tipo")) {
            "lista" -> {
                // La lista viene como texto JSON dentro del campo "json".
                val arr = runCatching { JSONArray(m.optString("json")) }.getOrNull() ?: return
                val nuevas = ArrayList<Pista>(arr.length())
                for (i in 0 until arr.length()) {
                    val d = arr.optJSONObject(i) ?: continue
                    // Entries without an id are skipped.
                    val id = d.optString("id"); if (id.isEmpty()) continue
                    nuevas.add(Pista(id, d.optString("n"), d.optBoolean("nota"),
                        d.optBoolean("falta"), d.optBoolean("go"), d.optInt("num")))
                }
                enPantalla { pistas = nuevas; listaLlego = true }
                apuntar(false, "lista del show (${nuevas.size})")
            }
            "recado" -> {
                // El recado de la mano no se muestra aquí.
                val destino = m.optString("destino", "todo")
                val texto = m.optString("texto")
                // An empty text is not shown but still goes in the log.
                if (destino != "mano" && texto.isNotEmpty())
                    enPantalla { recado = texto }
                apuntar(false, "recado")
            }
            "recadoFuera" -> {
                enPantalla { recado = "" }
                apuntar(false, "recadoFuera")
            }
            // ── Órdenes del centro que atiende solo el satélite.
            "camara", "prueba", "duck", "negro", "base", "textoPantalla",
            "dispara", "video" -> {
                // The return leaves atender, so nothing is logged for other roles.
                if (papel != Papel.SATELITE) return
                Satelite.orden(m)
                // El duck no va a la bitácora.
                val d = m.optString("tipo")
                if (d != "duck")
                    apuntar(false, "${d} ${m.optString("nombre")}${m.optString("que")}")
            }
            "camaraRemotaOn" -> {
                if (papel != Papel.CAMARA && papel != Papel.SATELITE) return
                val quien = m.optString("quien")
                val tambien = m.optJSONArray("tambien")
                // Me toca si el quien está vacío o soy yo, o si me nombran en
                // "tambien".
                val soyYo = if (quien.isNotEmpty() && quien != miNombre)
                    (tambien != null && (0 until tambien.length()).any { tambien.optString(it) == miNombre })
                else true
                if (papel == Papel.SATELITE) Satelite.camaraRemota(soyYo)
                else enPantalla { if (soyYo) Emisor.empezar() else Emisor.parar() }
                apuntar(false, if (soyYo) "el centro pide mi cámara" else "el centro pide otra cámara")
            }
            "camaraRemotaOff" -> {
                if (papel == Papel.SATELITE) Satelite.camaraRemota(false)
                else enPantalla { Emisor.parar() }
                apuntar(false, "el centro suelta la cámara")
            }
            // El centro pide la lista de cámaras; si soy una, mando la mía.
            "camInfo?" -> contarCamara()
            "pideLlave" -> Emisor.pideLlave()
            "camOrden" -> if (papel == Papel.CAMARA || papel == Papel.SATELITE) {
                enPantalla {
                    m.optString("lente").let { when (it) { "Trasera" -> Emisor.cambiarLente(true); "Frontal" -> Emisor.cambiarLente(false) } }
                    m.optString("calidad").let { if (it == "alta") Emisor.ponerAlta(true) else if (it == "normal") Emisor.ponerAlta(false) }
                    contarCamara()
                }
            }
            "informeVideo" -> {}
            "hola" -> {
                apuntar(false, "${m.optString("nombre","centro")} es ${m.optString("papel","?")}")
                enPantalla { aviso = "${m.optString("nombre","centro")} lleva el show" }
            }
            "hora!" -> llegaHora(m)
            "estado" -> show.aplicar(m)
            else -> m.optString("tipo").takeIf { it.isNotEmpty() && it != "informeVideo" }?.let { apuntar(false, it) }
        }
    }

    /** Anunciar mi cámara al centro (CÁMARA o SATÉLITE). */
    fun contarCamara() {
        if (papel != Papel.CAMARA && papel != Papel.SATELITE) return
        val m = JSONObject()
            .put("tipo", "camInfo").put("quien", miNombre)
            .put("lentes", JSONArray(listOf("Trasera", "Frontal")))
            .put("puesto", if (Emisor.trasera) "Trasera" else "Frontal")
            .put("zoom", 1.0).put("zoomMax", 1.0)   // sin zoom
            .put("alta", Emisor.alta).put("orienta", "auto")
        mandarJson(m)
    }

    // ═════════ LA BITÁCORA ═══════════════════════════════════════════════════

    private fun apuntar(sale: Boolean?, texto: String) {
        val a = Apunte(synchronized(relojito) { relojito.format(Date()) }, sale, texto.trim())
        // Newest first, at most 60 entries.
        enPantalla { bitacora = (listOf(a) + bitacora).take(60) }
    }

    // Corre el bloque en el hilo principal.
    private fun enPantalla(bloque: () -> Unit) {
        // Already on the main thread it runs at once; otherwise it is posted, which keeps calls in
        // order.
        if (Looper.myLooper() == Looper.getMainLooper()) bloque()
        else alPrincipal.post { bloque() }
    }

    // Mandar un mensaje ya armado.
    fun mandarJson(m: JSONObject) {
        // With no tube, the message is dropped without logging.
        val out = salida ?: return
        val linea = (m.toString() + "\n").toByteArray(Charsets.UTF_8)
        // A single writer thread keeps messages in the order they were sent.
        escritor.execute { runCatching { out.write(linea); out.flush() }
            .onFailure { apuntar(true, "✗ no salió: ${it.message}") } }
        // Las horas y camInfo no van a la bitácora
        val t = m.optString("tipo", "?")
        if (t != "hora?" && t != "camInfo") apuntar(true, "$t ${m.optString("que")}")
    }

    /** Un cuadrito de video al centro: si ya hay 3 sin salir, se tira. */
    fun mandarVideo(paquete: ByteArray): Boolean {
        val out = salida ?: return false
        // Returns false so the caller knows the frame was dropped, either because there is no tube
        // or because three are already queued.
        if (enVuelo.get() >= 3) return false
        enVuelo.incrementAndGet()
        escritor.execute {
            val b64 = Base64.encodeToString(paquete, Base64.NO_WRAP)
            // The JSON is built by hand. Base64 with NO_WRAP has no quotes, backslashes or
            // newlines, so the line stays one valid JSON object.
            val linea = "{\"tipo\":\"video\",\"b64\":\"$b64\"}\n".toByteArray(Charsets.UTF_8)
            runCatching { out.write(linea); out.flush() }
            // Runs whether or not the write failed, so a failed frame still frees its slot.
            enVuelo.decrementAndGet()
        }
        return true
    }
}
