package com.lorvilix.showtrax

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

// El Emisor: CameraX recoge los cuadros (YUV 4:2:0) y MediaCodec los
// comprime en H.264.
object Emisor {

    /**
     * Compose-observable flag that gates encoding. empezar sets it and parar clears it. cuadro
     * checks it first, so frames that arrive while it is false are only closed.
     */
    var emitiendo by mutableStateOf(false)
        private set
    /**
     * porSegundo and kbps are refreshed once a second by the runnable that montar posts. They are
     * computed from cuenta and bytes.
     */
    var porSegundo by mutableStateOf(0);  private set
    var kbps by mutableStateOf(0);        private set
    /**
     * talla is posted from montarCodec as size plus bitrate text. problema holds the last camera
     * or codec error and is cleared by empezar.
     */
    var talla by mutableStateOf("");      private set
    var problema by mutableStateOf("");   private set

    var trasera by mutableStateOf(true);  private set
    /**
     * Picks the 1280×720 target and 3.5 Mbit/s instead of 864×480 and 1.2 Mbit/s. ponerAlta
     * changes it, rebinds the camera and drops the codec.
     */
    var alta by mutableStateOf(false);    private set   // 720p o 480p

    /**
     * Used as the codec frame rate and as the limiter in cuadro. The minimum gap is 1e9/24 − 3 ms
     * = 41_666_666 − 3_000_000 = 38_666_666 ns.
     */
    private const val POR_SEGUNDO = 24   // cuadros por segundo

    private var ctx: Context? = null
    private var dueño: LifecycleOwner? = null
    private var vista: PreviewView? = null
    private var proveedor: ProcessCameraProvider? = null
    private var analisis: ImageAnalysis? = null

    /**
     * The analyzer and every queued soltarCodec run serially on this one thread, so codec state is
     * never touched by two frames at once.
     */
    private val colaCamara = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler: it drives the per-second counter and carries Compose state updates off
     * the camera thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    // Estado del codificador (solo se toca desde colaCamara).
    private var codec: MediaCodec? = null
    /**
     * Size the running codec was configured with. soltarCodec zeroes it, so the next frame's even
     * size never matches and montarCodec runs again.
     */
    private var ancho = 0
    private var alto = 0
    private var rotacion = 0
    /**
     * Set in empezar; presentation times are (camera timestamp − inicioNs) / 1000 microseconds.
     */
    private var inicioNs = 0L
    /**
     * Timestamp of the last accepted frame; it starts at 0, so the first frame always passes the
     * limiter.
     */
    private var ultimoCuadroNs = 0L
    /**
     * Volatile because girar, empezar and pideLlave set it from the caller's thread, while cuadro
     * reads and clears it on colaCamara.
     */
    @Volatile private var quiereLlave = false
    @Volatile private var mandando = false
    /**
     * Last SPS and PPS, without start codes. They are emptied when a codec is built and refilled
     * from its config buffer or from inline NALs; keyframe packets are dropped until both exist.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    // Contadores de cada segundo: cuadros y bytes mandados.
    internal val cuenta = AtomicInteger()
    internal val bytes = AtomicInteger()

    // Monta la cámara; pv puede ser null (sin vista).
    // rot fija la rotación que se usa cuando no hay pantalla de la que leerla.
    fun montar(c: Context, owner: LifecycleOwner, pv: PreviewView?, rot: Int? = null) {
        // The application context is kept so the object does not hold on to an activity.
        ctx = c.applicationContext
        dueño = owner
        vista = pv
        if (rot != null) rotFija = rot

        // The provider arrives asynchronously. Until the listener stores it, atar returns early
        // because proveedor is null.
        val f = ProcessCameraProvider.getInstance(c)
        f.addListener({
            proveedor = f.get()
            atar()
        }, ContextCompat.getMainExecutor(c))

        // Un solo contador por segundo: si se monta dos veces no se duplica.
        principal.removeCallbacksAndMessages(null)
        principal.post(object : Runnable {
            override fun run() {
                // Each counter is read and reset in one step, so nothing the camera thread adds
                // meanwhile is lost.
                porSegundo = cuenta.getAndSet(0)
                // Example: 150_000 bytes in one second gives 150_000 × 8 / 1000 = 1200 kbps.
                kbps = bytes.getAndSet(0) * 8 / 1000
                // Reposts itself every 1000 ms until desmontar clears the handler.
                principal.postDelayed(this, 1000)
            }
        })
    }

    // Cambia la vista que enseña la imagen y vuelve a atar la cámara.
    fun ponerVista(pv: PreviewView?, rot: Int? = null) {
        // The fixed rotation is stored even when the view is unchanged, but it is only applied on
        // the next atar.
        if (rot != null) rotFija = rot
        // Identity check: the same view, or null twice, causes no rebind.
        if (vista === pv) return
        vista = pv
        atar()
    }

    fun desmontar() {
        // parar queues the codec release on colaCamara. The executor itself stays alive, so montar
        // can be called again.
        parar()
        proveedor?.unbindAll()
        vista = null
        dueño = null
        principal.removeCallbacksAndMessages(null)
    }

    /**
     * Rebuilds and rebinds every use case. It is called for lens, resolution and view changes
     * alike.
     */
    private fun atar() {
        // Does nothing before the provider is ready or after desmontar cleared the owner.
        val p = proveedor ?: return
        val owner = dueño ?: return
        val pv = vista

        // Previous use cases are unbound first so the new set replaces them rather than adding to
        // them.
        p.unbindAll()
        // Con vista enseña la imagen; sin vista solo se analizan los cuadros.
        val preview: Preview? = pv?.let { pvist ->
            Preview.Builder().build().also { it.setSurfaceProvider(pvist.surfaceProvider) }
        }

        // STRATEGY_KEEP_ONLY_LATEST: si el teléfono va justo, tira cuadros en
        // vez de hacer bola. Se pide 16:9.
        val selector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    if (alta) Size(1280, 720) else Size(864, 480),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .build()
        // A fresh analysis use case each time; the field is replaced only after binding.
        val analisis = ImageAnalysis.Builder()
            .setResolutionSelector(selector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()
        // Frames reach cuadro on colaCamara. With KEEP_ONLY_LATEST, no new frame is delivered
        // until the current ImageProxy is closed.
        analisis.setAnalyzer(colaCamara, ::cuadro)

        // Si no se puede atar la cámara se avisa en pantalla en vez de caer.
        val lente = if (trasera) CameraSelector.DEFAULT_BACK_CAMERA
        else CameraSelector.DEFAULT_FRONT_CAMERA
        // A bind failure is shown through problema instead of being thrown. The analysis object is
        // stored either way.
        runCatching {
            if (preview != null) p.bindToLifecycle(owner, lente, preview, analisis)
            else p.bindToLifecycle(owner, lente, analisis)
        }.onFailure { problema = "No pude abrir la cámara: ${it.message}" }
        // Kept so girar can change its target rotation later.
        this.analisis = analisis

        // Si hay vista se usa su rotación real; si no, la fija.
        girar(pv?.display?.rotation ?: rotFija)
    }

    // Rotación usada cuando no hay vista de la que leerla.
    private var rotFija = Surface.ROTATION_90

    /**
     * Maps portrait rotations onto ROTATION_90, so the target is always landscape: ROTATION_0
     * becomes ROTATION_90, while ROTATION_270 stays as it is.
     */
    fun girar(rot: Int) {
        // Las rotaciones verticales (0 y 180) se tratan como horizontal (90).
        rotacion = when (rot) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> Surface.ROTATION_90
            else -> rot
        }
        // Before the first atar there is no analysis, so the value is only stored.
        analisis?.setTargetRotation(rotacion)
        // Tras un giro el próximo cuadro sale como llave.
        quiereLlave = true
    }

    fun cambiarLente(atras: Boolean) {
        // Returns early when the requested lens is already in use.
        if (trasera == atras) return
        trasera = atras
        atar()
        // The codec is kept. If the new lens yields a different size, cuadro rebuilds the codec on
        // its own.
        quiereLlave = true
    }

    fun ponerAlta(si: Boolean) {
        // Returns early when the quality is unchanged.
        if (alta == si) return
        alta = si
        atar()
        // Cambiar de talla = soltar el códec; el siguiente cuadro lo vuelve a montar.
        colaCamara.execute { soltarCodec() }
    }

    fun empezar() {
        // While already streaming, a repeat call only requests a keyframe; inicioNs is left alone,
        // so timestamps keep growing.
        if (emitiendo) { quiereLlave = true; return }
        problema = ""
        emitiendo = true
        quiereLlave = true          // que la primera imagen sea llave
        inicioNs = System.nanoTime()
    }

    fun parar() {
        // Encoding stops at the next frame. The release runs on colaCamara after any frame in
        // progress.
        emitiendo = false
        colaCamara.execute { soltarCodec() }
    }

    // Pide que el próximo cuadro sea llave.
    fun pideLlave() { quiereLlave = true }

    // UN cuadro de la cámara → el codificador. Corre en colaCamara, un hilo aparte.
    private fun cuadro(img: ImageProxy) {
        try {
            if (!emitiendo) return

            // Limitador a POR_SEGUNDO (con 3 ms de margen); el resto se tira aquí.
            val ts = img.imageInfo.timestamp
            // Trace with a 30 fps camera: the frame at 0 ms is accepted, 33.3 ms is dropped (below
            // 38.67 ms), and 66.7 ms is accepted.
            if (ts - ultimoCuadroNs < 1_000_000_000L / POR_SEGUNDO - 3_000_000L) return
            ultimoCuadroNs = ts

            val rot = img.imageInfo.rotationDegrees
            // For 90 or 270 degrees the sides swap, so the codec gets upright dimensions. An
            // 864×480 buffer with rotation 90 becomes 480×864.
            val w = if (rot == 90 || rot == 270) img.height else img.width
            val h = if (rot == 90 || rot == 270) img.width else img.height
            // Clearing bit 0 rounds down to even, so 481 becomes 480.
            val cw = w and 1.inv()   // los códecs se marean con tallas impares
            val ch = h and 1.inv()

            // Primer cuadro (o cambio de talla): montar el códec con la medida
            // de ESTE cuadro, ya enderezada.
            if (codec == null || cw != ancho || ch != alto) montarCodec(cw, ch)

            // If montarCodec threw, the catch block has already run; a null codec simply skips the
            // frame.
            val c = codec ?: return

            // The flag is cleared before the sync-frame request is sent to the running codec.
            if (quiereLlave) {
                quiereLlave = false
                c.setParameters(Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                })
            }

            // A timeout of 0 means no waiting. With no free input buffer the frame is skipped, but
            // pending output is still drained.
            val i = c.dequeueInputBuffer(0)
            if (i >= 0) {
                // Flexible YUV image of the input buffer. Yuv.copiar fills it from the frame using
                // its rotation and the even size.
                val destino = c.getInputImage(i)
                if (destino != null) {
                    Yuv.copiar(img, destino, rot, cw, ch)
                    // marca de tiempo en microsegundos, contados desde empezar()
                    val pts = (ts - inicioNs) / 1000
                    // 4:2:0 size: 480 × 864 × 3 / 2 = 622_080 bytes.
                    c.queueInputBuffer(i, 0, cw * ch * 3 / 2, pts, 0)
                } else {
                    // With no image, the buffer is handed back empty so the codec gets it back.
                    c.queueInputBuffer(i, 0, 0, (ts - inicioNs) / 1000, 0)
                }
            }
            // Output is drained after every input.
            vaciar(c)
        } catch (e: Exception) {
            // Que el fallo se vea en pantalla.
            principal.post { problema = "cámara: ${e.message}" }
            soltarCodec()
        } finally {
            img.close()   // SIEMPRE, o la cámara se queda sin cuadros
        }
    }

    // instrucciones: ancho y alto concretos + AVC
    private fun montarCodec(w: Int, h: Int) {
        // Any previous codec is released before the new one is created.
        soltarCodec()
        val formato = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
        formato.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        )
        // The bitrate follows alta, not the size actually obtained, so a fallback resolution still
        // gets 1.2 or 3.5 Mbit/s.
        formato.setInteger(MediaFormat.KEY_BIT_RATE, if (alta) 3_500_000 else 1_200_000)
        formato.setInteger(MediaFormat.KEY_FRAME_RATE, POR_SEGUNDO)
        // At 24 fps this is every 48 frames, on top of requested keyframes.
        formato.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)   // una llave cada 2 s
        formato.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
        formato.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
        // The low-latency key is only set on Android 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            formato.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)

        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // No surface is given: input goes through getInputImage buffers. An encoder that refuses
        // the format is released before the failure goes on to cuadro.
        try {
            c.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
        } catch (e: Exception) { c.release(); throw e }

        codec = c
        ancho = w; alto = h
        // Until this codec's config buffer arrives, its keyframes are dropped by paquete.
        sps = null; pps = null
        quiereLlave = true          // códec nuevo: llave YA
        // Posted as text such as "480×864 · 1200 kbit/s".
        principal.post {
            talla = "$w×$h · ${if (alta) 3500 else 1200} kbit/s"
        }
    }

    /**
     * stop and release are wrapped separately, so a failing stop still lets release run. The
     * fields are then reset.
     */
    private fun soltarCodec() {
        codec?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
        ancho = 0; alto = 0
    }

    /**
     * Loops until dequeueOutputBuffer returns a negative code, which covers try-again and format
     * or buffer changes. With a timeout of 0 it never blocks.
     */
    private fun vaciar(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val o = c.dequeueOutputBuffer(info, 0)
            if (o < 0) return
            val buf = c.getOutputBuffer(o)
            if (buf != null && info.size > 0) {
                // The bytes are copied out because the buffer goes back to the codec at the end of
                // each pass.
                val annexB = ByteArray(info.size)
                buf.position(info.offset)
                buf.get(annexB)
                // The config buffer carries SPS and PPS; it is stored, not sent.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    guardarInstrucciones(annexB)
                } else {
                    val llave = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    paquete(annexB, llave)
                }
            }
            c.releaseOutputBuffer(o, false)
        }
    }

    /**
     * The NAL type is the low 5 bits of the header byte: 7 is SPS, 8 is PPS, anything else is
     * ignored. nales returns only non-empty pieces, so nal[0] exists.
     */
    private fun guardarInstrucciones(annexB: ByteArray) {
        for (nal in nales(annexB)) {
            when (nal[0].toInt() and 0x1F) {
                7 -> sps = nal
                8 -> pps = nal
            }
        }
    }

    // UN cuadro → UN paquete: 'V', 1 si es llave, y si lo es SPS y PPS con
    // longitud de 2 bytes; después cada NAL con longitud de 4 bytes.
    private fun paquete(annexB: ByteArray, llave: Boolean) {
        // Example keyframe with a 10-byte SPS and 4-byte PPS: 'V', 1, 00 0A, SPS, 00 04, PPS, then
        // every NAL after a 4-byte length.
        val s = sps; val p = pps
        // Dropped keyframes are not counted, and no new keyframe is requested.
        if (llave && (s == null || p == null)) return   // sin instrucciones no hay llave que valga

        val salida = ByteArrayOutputStream(annexB.size + 64)
        salida.write('V'.code)
        salida.write(if (llave) 1 else 0)
        if (llave) {
            // The earlier return guarantees both values are non-null when llave is true.
            for (juego in listOf(s!!, p!!)) {
                salida.write(juego.size ushr 8)
                salida.write(juego.size and 0xFF)
                salida.write(juego)
            }
        }
        for (nal in nales(annexB)) {
            when (nal[0].toInt() and 0x1F) {
                // Inline SPS and PPS only update the stored copies. The copies written into this
                // packet were taken at its start.
                7 -> sps = nal          // instrucciones que vienen dentro del cuadro:
                8 -> pps = nal          // se guardan para la próxima llave
                9 -> {}                 // el delimitador de acceso sobra en el paquete
                else -> {
                    // prefijo de longitud de 4 bytes
                    salida.write(nal.size ushr 24)
                    salida.write((nal.size ushr 16) and 0xFF)
                    salida.write((nal.size ushr 8) and 0xFF)
                    salida.write(nal.size and 0xFF)
                    salida.write(nal)
                }
            }
        }
        val bytesPaquete = salida.toByteArray()
        // A false return asks for a keyframe for the next frame and leaves the counters unchanged.
        if (!Enlace.mandarVideo(bytesPaquete)) {
            // El enlace no lo aceptó: se pide llave para el próximo cuadro.
            quiereLlave = true
            return
        }

        cuenta.incrementAndGet()
        bytes.addAndGet(bytesPaquete.size)
    }

    // NALs de un Annex-B (prefijos 00 00 01 o 00 00 00 01).
    private fun nales(b: ByteArray): List<ByteArray> {
        // Pairs of (payload start, prefix length), in scan order.
        val cortes = mutableListOf<Pair<Int, Int>>()   // (inicioDelNal, longitudDelPrefijo)
        var i = 0
        while (i + 3 <= b.size) {
            if (b[i] == 0.toByte() && b[i + 1] == 0.toByte()) {
                // The 3-byte test runs first. At 00 00 00 01 the third byte is 0, so only the
                // 4-byte test matches.
                if (b[i + 2] == 1.toByte()) { cortes += (i + 3) to 3; i += 3; continue }
                if (i + 4 <= b.size && b[i + 2] == 0.toByte() && b[i + 3] == 1.toByte()) {
                    cortes += (i + 4) to 4; i += 4; continue
                }
            }
            i++
        }
        // Without a start code, the whole array is one NAL; empty input gives an empty list.
        if (cortes.isEmpty()) return if (b.isNotEmpty()) listOf(b) else emptyList()
        return buildList {
            for (k in cortes.indices) {
                val ini = cortes[k].first
                // End = next payload start minus its prefix length. In 00 00 00 01 67 AA 00 00 01
                // 68 BB the cuts are (4,4) and (9,3), giving [67 AA] (4..6) and [68 BB] (9..11).
                val fin = if (k + 1 < cortes.size) cortes[k + 1].first - cortes[k + 1].second else b.size
                // Empty pieces, such as two adjacent start codes, are skipped.
                if (fin > ini) add(b.copyOfRange(ini, fin))
            }
        }
    }
}
