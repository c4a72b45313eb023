package com.lorvilix.showtrax

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * El micrófono, en directo.
 *
 * Lee la entrada elegida, le pone ganancia y volumen y la saca por un
 * AudioTrack. Si se pide, baja la música del Motor mientras se oye voz.
 */
object Microfono {

    // ── Estado observable ─────────────────────────────────────────────
    var encendido     by mutableStateOf(false)   ; private set
    var nivel         by mutableStateOf(0.0)     ; private set   // 0..1, para el medidor
    var hablando      by mutableStateOf(false)   ; private set   // por encima del umbral
    var sinSenal      by mutableStateOf(false)   ; private set   // ruta viva pero mic mudo
    var recado        by mutableStateOf("")      ; private set
    var entradas      by mutableStateOf<List<Entrada>>(emptyList()) ; private set
    var elegida       by mutableStateOf<Int?>(null)  ; private set  // id del AudioDevice
    var entradaActual by mutableStateOf("—")     ; private set

    var volumen    by mutableStateOf(0.8) ; private set   // 0..1
    var ganancia   by mutableStateOf(0.0) ; private set   // dB, 0..24
    var sinProceso by mutableStateOf(true) ; private set
    var duckPorVoz by mutableStateOf(false) ; private set
    var cuantoBaja by mutableStateOf(0.35 ) ; private set   // 0..1, a cuánto baja la música
    var umbral     by mutableStateOf(0.14) ; private set

    /** El retraso medido de la ruta, en ms. null = aún no se midió. */
    var retrasoMs by mutableStateOf<Int?>(null) ; private set

    /** Una entrada posible (micrófono incorporado, cable USB, jack de línea). */
    data class Entrada(val id: Int, val nombre: String, val esUsb: Boolean)

    /** Pedir el permiso del micrófono: lo pone quien use este módulo. */
    var pedirPermiso: (() -> Unit)? = null

    // ── Interno ───────────────────────────────────────────────────────
    @Volatile private var corriendo = false
    private var hilo: Thread? = null
    private lateinit var ctx: Context
    private val principal = Handler(Looper.getMainLooper())

    // La ganancia y el volumen viajan como números simples a propósito: el
    // hilo de audio los lee en cada vuelta y no queremos locks ahí.
    @Volatile private var gananciaLineal: Float = 1f    // 10^(dB/20)
    @Volatile private var volLineal: Float = 0.8f

    // Duck por voz y vigilante de señal.
    private var suave = 0.0           // nivel suavizado
    /**
     * ducking and silencioDesde are only touched on the main thread, through pensarDuck,
     * soltarDuck and apagar.
     */
    private var ducking = false       // ya bajó la música
    private var silencioDesde = 0L    // desde cuándo no se oye voz (gracia)
    private var ultimoSonido = 0L     // cuándo se oyó algo de verdad (vigilante)

    // ── Ciclo de vida ─────────────────────────────────────────────────
    fun arrancar(c: Context) {
        ctx = c.applicationContext
        val p = prefs()
        volumen    = p.getFloat("micVol", 0.8f).toDouble()
        ganancia   = p.getFloat("micGan", 0f).toDouble()
        sinProceso = p.getBoolean("micSinProceso", true)
        duckPorVoz = p.getBoolean("micDuck", false)
        cuantoBaja = p.getFloat("micDuckCuanto", 0.35f).toDouble()
        umbral     = p.getFloat("micDuckUmbral", 0.14f).toDouble()
        val guardada = p.getInt("micEntrada", -1)
        // −1 is what elegir stores for "no choice", and it reads back as null.
        elegida = if (guardada >= 0) guardada else null
        recalcular()
        mirarEntradas()
        // Enchufar/desenchufar el cable actualiza la lista.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The callbacks arrive on principal, so mirarEntradas and the state writes stay on the
        // main thread.
        am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>)   = mirarEntradas()
            override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>) = mirarEntradas()
        }, principal)
        // Latido de 200 ms: se le reparte el estado a quien escuche.
        principal.post(object : Runnable {
            // The runnable posts itself again, so it sends the state every 200 ms for as long as
            // the process lives.
            override fun run() { repartir(); principal.postDelayed(this, 200) }
        })
    }

    private fun prefs(): SharedPreferences =
        ctx.getSharedPreferences("showtrax", Context.MODE_PRIVATE)

    /** Qué entradas hay ahora. Se llama al arrancar y cuando cambian los dispositivos. */
    fun mirarEntradas() {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val utiles = setOf(
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL
        )
        entradas = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.isSource && it.type in utiles }
            .map { Entrada(it.id, nombreDe(it), it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE) }
            .distinctBy { it.nombre }
    }

    private fun nombreDe(d: AudioDeviceInfo): String {
        // El nombre del producto, salvo que esté vacío o sea el modelo del propio teléfono.
        val prod = d.productName?.toString()?.takeIf { it.isNotBlank() && it != Build.MODEL }.orEmpty()
        return when (d.type) {
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE ->
                ("Por USB — $prod").trimEnd(' ', '—')
            AudioDeviceInfo.TYPE_BUILTIN_MIC   -> "Micrófono del teléfono"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Micrófono del cable"
            AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Entrada de línea"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth — $prod"
            else -> prod.ifEmpty { "Entrada ${d.type}" }
        }
    }

    fun elegir(id: Int?) {
        elegida = id
        prefs().edit().putInt("micEntrada", id ?: -1).apply()
        // The source and device are fixed when AudioRecord is created, so changing them means
        // reopening the route.
        if (encendido) { apagar(); encender() }   // reabrir por la entrada nueva
    }

    fun ponerVolumen(v: Double) {
        volumen = v.coerceIn(0.0, 1.0)
        prefs().edit().putFloat("micVol", volumen.toFloat()).apply()
        recalcular()
    }
    fun ponerGanancia(db: Double) {
        ganancia = db.coerceIn(0.0, 24.0)
        prefs().edit().putFloat("micGan", ganancia.toFloat()).apply()
        recalcular()
    }
    fun ponerSinProceso(si: Boolean) {
        sinProceso = si
        prefs().edit().putBoolean("micSinProceso", si).apply()
        // The audio source is chosen in encender, so the change only applies after reopening.
        if (encendido) { apagar(); encender() }
    }
    fun ponerDuck(si: Boolean) {
        duckPorVoz = si
        prefs().edit().putBoolean("micDuck", si).apply()
        if (!si) soltarDuck()
    }
    fun ponerCuantoBaja(v: Double) {
        cuantoBaja = v
        prefs().edit().putFloat("micDuckCuanto", v.toFloat()).apply()
    }
    fun ponerUmbral(v: Double) {
        umbral = v
        prefs().edit().putFloat("micDuckUmbral", v.toFloat()).apply()
    }

    private fun recalcular() {
        // dB become a linear factor. 6 dB give about 2.0 and 24 dB give about 15.85.
        gananciaLineal = 10.0.pow(ganancia / 20.0).toFloat()
        volLineal = volumen.toFloat()
    }

    fun alternar() { if (encendido) apagar() else encender() }

    /** Enciende la ruta. True si quedó viva. Si falta el permiso, lo pide. */
    fun encender(): Boolean {
        recado = ""
        if (encendido) return true
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            recado = "Falta el permiso del micrófono."
            pedirPermiso?.invoke()
            return false
        }
        val sr = 48000

        val minIn  = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO,
                                                  AudioFormat.ENCODING_PCM_16BIT)
        val minOut = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO,
                                                 AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the format is not supported.
        if (minIn <= 0 || minOut <= 0) {
            recado = "Este teléfono no deja abrir la entrada a 48 kHz."
            return false
        }

        // Sin proceso: VOICE_PERFORMANCE (Android 10+) o UNPROCESSED, que se
        // saltan el pre-procesamiento del fabricante. Con proceso, el MIC normal.
        val fuente = when {
            sinProceso && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                MediaRecorder.AudioSource.VOICE_PERFORMANCE
            sinProceso -> MediaRecorder.AudioSource.UNPROCESSED
            else       -> MediaRecorder.AudioSource.MIC
        }
        val rec = runCatching {
            AudioRecord(fuente, sr, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, max(minIn, 1024))
        }.getOrNull()
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            recado = "No pude abrir la entrada del micrófono."
            return false
        }

        // Entrada elegida (o USB por defecto).
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // If the saved id no longer exists, the first USB input is used instead. Without one, the
        // system default is used and shown as the phone's microphone.
        val objetivo = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.id == elegida }
            ?: am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE
            }
        if (objetivo != null) rec.setPreferredDevice(objetivo)

        // Modo baja latencia (Android 8+).
        val outB = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(minOut)
            .setTransferMode(AudioTrack.MODE_STREAM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            outB.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        val track = outB.build()

        // corriendo has to be true before the thread starts, or bucle would leave its while loop
        // straight away.
        corriendo = true
        encendido = true
        ultimoSonido = System.currentTimeMillis()
        sinSenal = false
        entradaActual = objetivo?.let { nombreDe(it) } ?: "Micrófono del teléfono"

        hilo = Thread({ bucle(rec, track) }, "showtrax-mic").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
        return true
    }

    fun apagar() {
        corriendo = false
        // The loop notices corriendo = false after at most one 5 ms read. The 500 ms limit keeps
        // the main thread from waiting forever.
        hilo?.join(500)
        hilo = null
        soltarDuck()
        encendido = false
        nivel = 0.0
        hablando = false
        sinSenal = false
    }

    /** Lee el mic, le aplica ganancia/volumen y lo saca por el track.
     *  El nivel se mide cada 10 trozos. */
    private fun bucle(rec: AudioRecord, track: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val trozo = ShortArray(240)         // 5 ms a 48 kHz mono
        rec.startRecording()
        // 10 ms de silencio de colchón antes de arrancar la salida.
        track.write(ShortArray(480), 0, 480)
        track.play()
        var suma = 0.0; var n = 0; var cuenta = 0
        // Every frame handed to the track, the 480 of the cushion included.
        var escritos = 480L
        var retrasoMedido = false
        try {
            while (corriendo) {
                val leidos = rec.read(trozo, 0, trozo.size)
                // A negative count is an error code (the input died or was unplugged): the route
                // closes.
                if (leidos < 0) break
                if (leidos == 0) continue
                // g is read once per chunk, so a change to gain, volume or Motor.salidaActual
                // takes effect from the next 5 ms chunk.
                val g = gananciaLineal * volLineal * Motor.salidaActual
                for (i in 0 until leidos) {
                    val x = trozo[i] / 32768f
                    suma += x * x
                    var y = x * g
                    // Only the part beyond ±0.9 goes through tanh, squeezed into the last 0.1, which
                    // keeps samples inside ±1 and the curve continuous. Quieter samples pass through
                    // linearly.
                    if (y > 0.9f || y < -0.9f)            // soft-clip
                        y = Math.signum(y) * (0.9f + 0.1f * Math.tanh((abs(y) - 0.9) / 0.1).toFloat())
                    // The clamp keeps the conversion to Short from wrapping around.
                    trozo[i] = (32767f * y).toInt().coerceIn(-32768, 32767).toShort()
                }
                n += leidos
                // Escrita BLOQUEANTE: la propia entrada marca el ritmo.
                track.write(trozo, 0, leidos)
                escritos += leidos

                // Retraso real: se mide UNA vez, cuando el track ya reparte frames.
                if (!retrasoMedido) {
                    val sello = AudioTimestamp()
                    // A position of 0 means output has not started yet, so the measurement waits
                    // for a later chunk instead of being taken once with no data.
                    if (track.getTimestamp(sello) && sello.framePosition > 0) {
                        // Lo que se metió y aún no sale = frames escritos
                        // menos los que ya se reprodujeron.
                        val enCola = (escritos - sello.framePosition).coerceAtLeast(0L)
                        // Frames still queued become milliseconds at 48 kHz: 240 frames give 1000
                        // × 240 / 48000 = 5 ms. The added 5 equals the length of one 240-frame
                        // chunk, so that case reports 10 ms.
                        val medido = (1000L * enCola / 48000L + 5).toInt()
                        retrasoMedido = true
                        principal.post { retrasoMs = medido }
                    }
                }

                // Cada 10 trozos se mide el nivel.
                if (++cuenta >= 10) {
                    // This runs every 10 chunks, which is 2400 frames or 50 ms. n is never zero
                    // here because cuenta only advances after a read that returned frames. The
                    // meter includes the gain but not the volume or Motor.salidaActual.
                    medir(sqrt(suma / n) * gananciaLineal)
                    cuenta = 0; suma = 0.0; n = 0
                }
            }
        } catch (e: Exception) {
            // Un fallo de la entrada cierra la ruta.
        } finally {
            // rec and track are released only on this thread, after the loop has ended. apagar
            // just waits for it.
            try { rec.stop() } catch (_: Throwable) {}
            rec.release()
            try { track.stop() } catch (_: Throwable) {}
            track.release()
        }
        // Cerró sin que nadie pulsara “apagar”: la ruta se apaga y se avisa (si no se abrió otra).
        val yo = Thread.currentThread()
        if (corriendo) {
            principal.post { if (hilo === yo) { apagar(); recado = "La entrada se cerró sola." } }
        }
    }

    /** Medición + duck. Se llama desde el hilo de audio; lo visible pasa al principal. */
    private fun medir(rms: Double) {
        val db = 20 * log10(max(rms, 1e-5))
        val piso = -60.0                                  // 0 %…100 % en el medidor
        // This maps −60..0 dB onto 0..1. For example, −30 dB gives (−30 + 60) / 60 = 0.5. The 1e-5
        // floor is −100 dB, which is clamped to 0.
        val crudo = min(1.0, max(0.0, (db + abs(piso)) / abs(piso)))
        // Rápido al subir, lento al caer: que se lea sin bailar.
        suave = if (crudo > suave) crudo else suave * 0.82 + crudo * 0.18
        val ahora = System.currentTimeMillis()
        if (crudo > 0.02) ultimoSonido = ahora
        val hay = crudo > umbral
        principal.post {
            // This post can run after apagar. Without the check it would leave a non-zero nivel
            // and could duck the music again.
            if (!encendido) return@post        // ya se apagó: no escribir un nivel stale
            nivel = suave
            hablando = hay
            // Vigilante: la ruta vive pero el micrófono lleva 5 s mudo.
            // Se avisa, no se apaga.
            val mudo = ahora - ultimoSonido > 5_000
            // The state is written only when it changes, so observers are not notified every 50
            // ms.
            if (sinSenal != mudo) sinSenal = mudo
            pensarDuck(hay)
        }
    }

    /** Baja la música del Motor mientras se oye voz y la sube tras 700 ms de silencio. */
    private fun pensarDuck(hay: Boolean) {
        // With the volume at or below 0.02 the voice is practically inaudible, so it never ducks
        // the music.
        if (!duckPorVoz || !encendido || volumen <= 0.02) return
        if (hay) {
            silencioDesde = 0
            if (!ducking) { ducking = true; Motor.duckVoz(cuantoBaja, 0.12) }
        } else if (ducking) {
            val ahora = System.currentTimeMillis()
            // The first silent measurement only starts the clock. The music comes back on the
            // first silent measurement at least 700 ms later, which is about 14 measurements of 50
            // ms.
            if (silencioDesde == 0L) silencioDesde = ahora
            else if (ahora - silencioDesde >= 700) {   // reenganche con gracia
                ducking = false; silencioDesde = 0
                // A return time of 0.6 s, longer than the 0.12 s used to duck, lets the end of the
                // phrase fade out.
                Motor.duckVoz(1.0, 0.6)                // subida lenta: no corta la cola
            }
        }
    }

    private fun soltarDuck() { if (ducking) { ducking = false; silencioDesde = 0; Motor.duckVoz(1.0, 0.3) } }

    /** Controles remotos. */
    fun orden(que: String, v: Double?) {
        when (que) {
            "micOn"  -> alternar()
            "micVol" -> v?.let { ponerVolumen(it) }
            "micGan" -> v?.let { ponerGanancia(it) }
            "micDuck"-> ponerDuck(!duckPorVoz)
        }
    }

    var alCambiar: ((JSONObject) -> Unit)? = null

    internal fun repartir() {
        alCambiar?.invoke(JSONObject()
            .put("on", encendido)
            .put("vol", volumen)
            .put("gan", ganancia)
            .put("niv", nivel)
            .put("duck", duckPorVoz)
            .put("sin", sinSenal))
    }
}
