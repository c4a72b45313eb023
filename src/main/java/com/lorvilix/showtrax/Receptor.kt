package com.lorvilix.showtrax

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

// Receptor de video: decodifica lo que manda la cámara remota y lo pinta en una superficie.
object Receptor {
    var recibiendo by mutableStateOf(false)
        private set
    var porSegundo by mutableStateOf(0)
        private set
    var proporcion by mutableStateOf(1.7777778f)   // ancho/alto según el decodificador
        private set
    var diagnostico by mutableStateOf("")       // mensaje de estado del video
        private set

    /**
     * codec, superficie and spsActual are only touched on this single thread, so soltar, montar
     * and meter never run at the same time.
     */
    private val cola = Executors.newSingleThreadExecutor()  // aquí avientan todo al mismo hilo
    private val principal = Handler(Looper.getMainLooper())

    private var superficie: Surface? = null
    private var codec: MediaCodec? = null
    private var spsActual: ByteArray? = null
    private val cuadros = AtomicInteger()   // pintados en la superficie en esta vuelta
    private val llegando = AtomicInteger()  // trozos que sí llegaron por la red en esta vuelta
    private var sinFormato = 0       // trozos que llegaron pero no había cómo leerlos
    private var ultimo = 0L
    private var reloj = false

    // lo llama la vista: hay (o ya no hay) superficie donde pintar video
    fun ponerSuperficie(surface: Surface?) {
        cola.execute {
            // the decoder was configured on the old surface; it is dropped here and rebuilt at the
            // next key chunk.
            soltar()
            superficie = surface
        }
        // el vigía se arranca una sola vez
        if (!reloj) {
            // vigia reposts itself every second, so posting it twice would double the ticks.
            reloj = true
            principal.post(vigia)
        }
    }

    // cortar todo el video que lleva puesto y arrancar desde cero.
    fun reiniciar() {
        cola.execute { soltar() }
    }

    // lo llama la vista: llegó un trozo de imagen
    fun recibir(p: ByteArray) {
        cola.execute {
            try {
                meter(p)
            } catch (e: Exception) {
                // any failure, such as a length pointing past the end, drops the decoder; the next
                // key chunk rebuilds it.
                principal.post { diagnostico = "no pude descifrar: ${e.message}" }
                soltar()
            }
        }
    }

    // --- formato del trozo: 'V' | llave (1 = sí) | [si llave: largo u16 + SPS, largo u16 + PPS] | (largo u32 + NAL)* ---
    private fun meter(wire: ByteArray) {
        // chunks this short are ignored without counting as arrivals.
        if (wire.size < 3) return
        llegando.incrementAndGet()
        ultimo = System.currentTimeMillis()
        // a non-'V' chunk still counts in llegando and ultimo but is never decoded.
        if (wire[0] != 'V'.code.toByte()) {
            principal.post { diagnostico = "esa cámara manda en ALTA (H.265): ponla en normal" }
            return
        }
        val clave = wire[1].toInt() == 1
        var p = 2
        val partes = ArrayList<ByteArray>(2)
        if (clave) {
            repeat(2) {
                // big-endian u16: bytes 0x01 0x2C give 300.
                val largo = ((wire[p].toInt() and 0xFF) shl 8) or (wire[p + 1].toInt() and 0xFF)
                p += 2
                partes.add(wire.copyOfRange(p, p + largo))
                p += largo
            }
            val sps = partes[0]; val pps = partes[1]
            // the decoder is rebuilt only when none exists or the SPS changed; a new PPS with the
            // same SPS keeps the old one.
            if (codec == null || !sps.contentEquals(spsActual)) montar(sps, pps)
        }
        val dec = codec
        // chunks are counted and dropped until a key chunk arrives while a surface is set.
        if (dec == null) { sinFormato++; return }   // esperando la primera llave completa

        // Annex B en un solo buffer (los SPS/PPS ya van metidos en el formato como csd-0/1)
        val limpio = ByteBuffer.allocate(wire.size - p + 64)
        while (p + 4 <= wire.size) {
            // big-endian u32: 00 00 01 00 gives 256. A high first byte makes it negative, which
            // stops the loop.
            val largo = ((wire[p].toInt() and 0xFF) shl 24) or ((wire[p + 1].toInt() and 0xFF) shl 16) or
                ((wire[p + 2].toInt() and 0xFF) shl 8) or (wire[p + 3].toInt() and 0xFF)
            p += 4
            // a truncated or bad tail ends parsing; the NALs before it are still queued.
            if (largo <= 0 || p + largo > wire.size) break
            limpio.put(byteArrayOf(0, 0, 0, 1)); limpio.put(wire, p, largo); p += largo
        }
        val tam = limpio.position()

        // waits up to 10 ms; with no free input buffer this chunk is dropped, not retried.
        val e = dec.dequeueInputBuffer(10_000)
        if (e >= 0) {
            dec.getInputBuffer(e)!!.let { it.clear(); it.put(limpio.array(), 0, tam) }
            // presentation time in microseconds.
            dec.queueInputBuffer(e, 0, tam, System.nanoTime() / 1000,
                if (clave) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        }
        // vaciar lo que ya salió del decodificador a la superficie
        val info = MediaCodec.BufferInfo()
        while (true) {
            // timeout 0 drains without blocking; any other negative code ends the loop.
            val o = dec.dequeueOutputBuffer(info, 0)
            when {
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val f = dec.outputFormat
                    val w = f.getInteger(MediaFormat.KEY_WIDTH); val h = f.getInteger(MediaFormat.KEY_HEIGHT)
                    // posted to the main thread because it is Compose state; 1920×1080 gives
                    // 1.7777778.
                    if (w > 0 && h > 0) principal.post { proporcion = w.toFloat() / h }
                }
                // true renders the frame to the surface, so cuadros counts painted frames.
                o >= 0 -> { dec.releaseOutputBuffer(o, true); cuadros.incrementAndGet() }
                else -> break
            }
        }
    }

    private fun montar(sps: ByteArray, pps: ByteArray) {
        soltar()
        // with no surface the codec stays null and chunks go to sinFormato.
        val surf = superficie ?: return
        // 1280×720 is only a starting size; the real one arrives with INFO_OUTPUT_FORMAT_CHANGED.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + sps))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + pps))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)   // baja latencia
        // A decoder that refuses the format is released before the failure reaches recibir.
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            try { configure(format, surf, null, 0); start() } catch (e: Exception) { release(); throw e }
        }
        spsActual = sps
    }

    private fun soltar() {
        // stop can throw if the codec is in an error state; release is still attempted.
        codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
        codec = null; spsActual = null
    }

    // cada segundo: publicar si llega video y cuántos cuadros se pintaron, e informar a la cámara.
    private val vigia = object : Runnable {
        override fun run() {
            // Both counters are read and reset in one step, which keeps them per second without
            // losing what the decoding thread adds meanwhile.
            val cuadros = Receptor.cuadros.getAndSet(0); val llegando = Receptor.llegando.getAndSet(0)
            // alive means a chunk arrived within the last 2 s.
            val vivo = System.currentTimeMillis() - ultimo < 2_000
            recibiendo = vivo
            porSegundo = cuadros
            if (vivo) Camaras.aLaCamara(JSONObject().put("tipo", "informeVideo").put("fps", cuadros))
            // llegan trozos pero no sale ningún cuadro: pedir una llave a la cámara
            if (vivo && llegando > 3 && cuadros == 0) {
                Camaras.aLaCamara(JSONObject().put("tipo", "pideLlave"))
            }
            if (vivo && cuadros > 0) diagnostico = "todo bien · $cuadros cuadros/s"
            principal.postDelayed(this, 1_000)
        }
    }
}
