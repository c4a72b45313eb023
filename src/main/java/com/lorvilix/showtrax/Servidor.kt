/*
 * Runs a TCP server on a fixed port, announced on the local network through DNS-SD, that exchanges
 * newline-delimited JSON messages with guests. abrir binds and accepts on a background thread and
 * starts one reader thread per socket. Each reader feeds lines to llega, which dispatches on
 * "tipo", while difundir pushes messages to every connected guest. The Compose state fields
 * abierta, invitados and bitacora are written only through posts to the main looper. The guest
 * list is a CopyOnWriteArrayList shared by the accept, reader and sender threads, and the newest
 * "estado" and "lista" messages are cached for guests who join later.
 */
package com.lorvilix.showtrax

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object Servidor {

    const val PUERTO = 7703
    private const val TIPO = "_showtraxred._tcp"

    var abierta by mutableStateOf(false)
        private set
    /** Quiénes están conectados, nombre → papel. */
    var invitados by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Lo último que pasó, las 20 entradas más recientes primero. */
    var bitacora by mutableStateOf<List<String>>(emptyList())
        private set

    /** Un invitado pidió la lista de cosas: hay que mandarla. */
    @Volatile var pidenLista = false

    /** Cualquier mensaje que venga de un invitado se entrega aquí, en el hilo principal. */
    var alRecibir: ((JSONObject, String) -> Unit)? = null

    /**
     * All Compose state changes and alRecibir callbacks go through this main-looper handler,
     * because the sockets run on background threads.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val relojito = SimpleDateFormat("HH:mm:ss", Locale.US)
    private var oyente: ServerSocket? = null
    private val gente = CopyOnWriteArrayList<Invitado>()
    private var nsd: NsdManager? = null
    private var anuncio: NsdManager.RegistrationListener? = null

    // Última foto del estado y de la lista, para dársela al que llegue tarde.
    @Volatile private var ultimoEstado: JSONObject? = null
    @Volatile private var ultimaLista: JSONObject? = null

    /** Abre la puerta y dice "aquí estoy" por la red. */
    fun abrir(ctx: Context, miNombre: String) {
        // oyente is set only after a successful bind and is cleared by cerrar, so a later abrir
        // can bind again.
        if (oyente != null) return
        nsd = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

        Thread {
            val ss = ServerSocket()
            try {
                ss.reuseAddress = true
                ss.bind(InetSocketAddress(PUERTO))
                // Assigned only after bind succeeds, so until then cerrar has nothing to close.
                // The catch below also relies on it: a null oyente with a bound socket means
                // cerrar closed it.
                oyente = ss
                principal.post { abierta = true }
                apuntar("puerta abierta en el $PUERTO")

                anunciar(miNombre)

                // Closing ss makes accept throw, which ends this loop through the catch and
                // finally.
                while (!ss.isClosed) {
                    val s = ss.accept()
                    s.tcpNoDelay = true
                    val invitado = Invitado(s)
                    gente.add(invitado)
                    // Each guest gets its own daemon reader thread, so a blocking readLine never
                    // stalls accept.
                    Thread { atender(invitado) }.apply { isDaemon = true }.start()
                }
            } catch (e: Exception) {
                // A failed bind is told too; the close by cerrar is not.
                if (oyente != null || !ss.isBound) apuntar("✗ ${e.message}")
            } finally {
                runCatching { ss.close() }
                principal.post { abierta = false }
            }
        }.apply { isDaemon = true }.start()
    }

    fun cerrar() {
        val ss = oyente ?: return
        // Cleared before closing, so the accept loop's catch sees null and does not log the
        // expected exception.
        oyente = null
        runCatching { ss.close() }
        gente.forEach { runCatching { it.s.close() } }
        gente.clear()
        val n = nsd; val a = anuncio
        anuncio = null
        // Unregisters only when anunciar actually created a listener; any failure is swallowed.
        if (n != null && a != null) runCatching { n.unregisterService(a) }
        principal.post { abierta = false; invitados = emptyMap() }
    }

    private fun anunciar(nombre: String) {
        val n = nsd ?: return
        val info = NsdServiceInfo().apply {
            serviceName = nombre
            serviceType = TIPO
            port = PUERTO
        }
        anuncio = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(si: NsdServiceInfo) = apuntar("anunciada como ${si.serviceName}")
            override fun onRegistrationFailed(si: NsdServiceInfo, err: Int) = apuntar("✗ no se pudo anunciar ($err)")
            override fun onServiceUnregistered(si: NsdServiceInfo) {}
            override fun onUnregistrationFailed(si: NsdServiceInfo, err: Int) {}
        }
        // A failure to register is swallowed here, and asynchronous failures are logged by
        // onRegistrationFailed.
        runCatching { n.registerService(info, NsdManager.PROTOCOL_DNS_SD, anuncio!!) }
    }

    private fun atender(i: Invitado) {
        try {
            val lector = i.s.inputStream.bufferedReader()
            while (true) {
                val linea = lector.readLine() ?: break
                if (linea.isBlank()) continue
                // Malformed JSON lines are skipped without dropping the connection.
                val m = runCatching { JSONObject(linea) }.getOrNull() ?: continue
                llega(m, i)
            }
        } catch (_: Exception) {
        } finally {
            // Runs on end of stream, on a read error and on a close by cerrar, so the guest always
            // leaves the list and the visible map.
            gente.remove(i)
            runCatching { i.s.close() }
            val que = i.nombre
            principal.post { invitados = invitados - que }
            apuntar("← se fue $que")
        }
    }

    private fun llega(m: JSONObject, quien: Invitado) {
        when (m.optString("tipo")) {
            "hola" -> {
                // Missing fields fall back to "invitado" and "MONITOR".
                quien.nombre = m.optString("nombre", "invitado")
                quien.papel = m.optString("papel", "MONITOR")
                val n = quien.nombre; val p = quien.papel
                principal.post { invitados = invitados + (n to p) }
                apuntar("← ${n} es ${p}")
                // De bienvenida, tres fotos: quién soy, qué hay y qué cosas.
                quien.mandar(JSONObject().put("tipo", "hola")
                    .put("papel", Casa.papelTexto()).put("nombre", Enlace.miNombre))
                // The cached snapshots are sent straight to the newcomer. They are null until
                // difundir has seen an "estado" or "lista".
                ultimoEstado?.let(quien::mandar)
                ultimaLista?.let(quien::mandar)
                // Raising the volatile flag asks the app for a fresh list for this guest.
                pidenLista = true
            }
            "pideLista" -> pidenLista = true
            "hora?" -> quien.mandar(JSONObject().put("tipo", "hora!")
                .put("t1", m.opt("t1"))
                .put("t2", System.currentTimeMillis() / 1000.0)
                .put("t3", System.currentTimeMillis() / 1000.0))
            "video" -> Camaras.llegaVideo(m.optString("b64"), quien.nombre)
            "camInfo", "informeVideo" -> { /* se ignoran */ }
            else -> {
                apuntar("← ${quien.nombre}: ${m.optString("tipo")} ${m.optString("que")}")
                // Estos tipos se los paso a todos los demás.
                if (m.optString("tipo") in setOf("recado", "recadoVisto", "recadoFuera",
                        "dibujo", "papel", "cubo", "dados")) {
                    // Relays the message to every other guest, compared by identity so the sender
                    // is not echoed.
                    gente.forEach { if (it !== quien) it.mandar(m) }
                }
                val n = quien.nombre
                principal.post { alRecibir?.invoke(m, n) }
            }
        }
    }

    /** Le manda el mensaje a todos, desde un hilo aparte para no trabarme. */
    fun difundir(m: JSONObject) {
        // The cache is updated even with nobody connected, so the first guest still receives the
        // latest snapshot.
        if (m.optString("tipo") == "estado") ultimoEstado = m
        else if (m.optString("tipo") == "lista") ultimaLista = m
        if (gente.isEmpty()) return
        // Writes run on a fresh thread so the caller never blocks on slow sockets. mandar's lock
        // keeps these writes from interleaving with relays from reader threads.
        Thread { gente.forEach { it.mandar(m) } }.apply { isDaemon = true }.start()
    }

    val hayInvitados get() = invitados.isNotEmpty()

    /** Mi número de casa en ESTA red, para que sepan en dónde estoy. */
    fun miDireccion(): String =
        runCatching {
            // Interfaces named wlan are sorted first, and the first IPv4 site-local address wins.
            // Yields an empty string when nothing matches or enumeration throws.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull().orEmpty()

    fun apuntar(t: String) {
        // SimpleDateFormat is shared across threads, so formatting is serialized on it.
        val r = synchronized(relojito) { relojito.format(Date()) } + "  " + t
        // Prepends the entry and keeps the 20 newest.
        principal.post { bitacora = (listOf(r) + bitacora).take(20) }
    }

    /** Un invitado conectado por socket. */
    private class Invitado(val s: Socket) {
        var nombre = "sin nombre"
        var papel = ""
        private val salida: OutputStream = s.outputStream

        fun mandar(m: JSONObject) {
            // One JSON object per newline-terminated line, matching the readLine framing in
            // atender, encoded as UTF-8.
            val linea = (m.toString() + "\n").toByteArray()
            // Write errors are ignored here. A broken socket is cleaned up when its reader thread
            // ends.
            synchronized(this) { runCatching { salida.write(linea); salida.flush() } }
        }
    }
}
