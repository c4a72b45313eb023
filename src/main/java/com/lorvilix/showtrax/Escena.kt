package com.lorvilix.showtrax

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/**
 * EL ESCENARIO: el estado de lo que sale al aire (base, video, cámara, negro, slides, gráficas y
 * texto). El video se reproduce con ExoPlayer; las imágenes se decodifican en la CPU como
 * ImageBitmap de Compose.
 */
object Escena {
    var modo by mutableStateOf(Modo.BASE)
        private set

    /** Nombre del video en el aire, sin extensión. */
    var videoNombre by mutableStateOf("")
        private set

    /** Segundos del fundido de entrada; se conservan entre órdenes. */
    private var entrada = 0.0

    /** Segundos del fundido de salida; se conservan entre órdenes. */
    private var salida = 0.0

    private var congelarAlFinal = false
    private var conAudio = false
    private var volVideo = 1f
    private var player: ExoPlayer? = null
    private var preparado: File? = null

    /** Adónde ir cuando el video termina: CAMARA, o null para la BASE. */
    private var volverA: Modo? = null

    /** Rampa de volumen en curso al detener un video. */
    private var rampa: Runnable? = null

    internal val principal = Handler(Looper.getMainLooper())

    /** Duración del fundido de la próxima transición, en milisegundos. */
    var fundidoMs by mutableStateOf(0)
        private set

    var base: ImageBitmap? by mutableStateOf(null)
        private set

    var slide: ImageBitmap? by mutableStateOf(null)
        private set

    var texto by mutableStateOf("")
        private set

    var grafica: ImageBitmap? by mutableStateOf(null)
        private set

    /**
     * TAPA de las gráficas. NO las borra: las deja ocultas hasta que una gráfica nueva o la CAMARA
     * las vuelve a mostrar.
     */
    var graficasTapadas by mutableStateOf(false)
        private set

    var proporcion by mutableStateOf(16f / 9f)
        internal set

    /** Destello de PROBAR: se prende un instante. */
    var destello by mutableStateOf(false)
        private set

    private var ctx: Context? = null

    /** Último aviso recibido por [avisar]. */
    var aviso by mutableStateOf("")
        private set

    /** Atenuación (0..1) del audio del video que pide [ponerDuck]. */
    private var duck = 1f

    /**
     * Abre el escenario. Idempotente: una segunda llamada no crea otro reproductor.
     */
    fun arrancar(c: Context) {
        if (ctx != null) return
        ctx = c.applicationContext
        cargarBase()
        val p = ExoPlayer.Builder(c.applicationContext).build()
        p.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            /* handleAudioFocus = */ false
        )
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only acts while the video is on air, so an end reached after switching away
                // changes nothing.
                if (playbackState == Player.STATE_ENDED && modo == Modo.VIDEO) videoTermino()
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0)
                    // Includes the pixel aspect ratio. For example, 1440×1080 at 4/3 gives
                    // 1920/1080 = 16/9.
                    proporcion = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        })
        player = p
    }

    fun ponerSuperficie(tv: TextureView) { player?.setVideoTextureView(tv) }
    fun soltarSuperficie(tv: TextureView) { player?.clearVideoTextureView(tv) }

    // ─── La BASE ─────────────────────────────────────────────────────────────────────────

    /** (Re)carga la BASE desde su archivo; sin archivo o si falla, queda sin base. */
    fun cargarBase() {
        val f = Bodega.archivoBase
        // runCatching catches any throwable from decoding, which leaves the base empty.
        base = if (f.exists()) runCatching { decodificar(f) }.getOrNull() else null
    }

    private fun decodificar(f: File): ImageBitmap? {
        // Medir primero para no decodificar MÁS de lo que el escenario va a mostrar.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, o)
        var escala = 1
        // Halve the size while the halved image still reaches 1920 on either side. For example,
        // 4000×3000 gives escala 2 and decodes at 2000×1500, while 3800×2000 stays at escala 1.
        while (o.outWidth / (escala * 2) >= 1920 || o.outHeight / (escala * 2) >= 1920) escala *= 2
        return BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = escala })?.asImageBitmap()
    }

    // ─── Los comandos ─────────────────────────────────────────────────────────────────────

    /** Carga un VIDEO al buffer EN SILENCIO y lo deja PARADO en su primer fotograma, SIN salir al AIRE. */
    fun precargar(f: File) {
        val p = player ?: return
        if (modo == Modo.VIDEO || preparado == f) return
        p.setMediaItem(MediaItem.fromUri(Uri.fromFile(f)))
        // Keeps the player paused on its first frame until mostrarVideo.
        p.playWhenReady = false
        p.prepare()
        preparado = f
    }

    /**
     * Pone un VIDEO al aire. Si ya estaba precargado, arranca desde el primer cuadro sin recargar.
     * Los parámetros nulos conservan el valor anterior.
     */
    fun mostrarVideo(f: File, entrada: Double?, salida: Double?, congelar: Boolean?, audio: Boolean, vol: Float, limpio: Boolean) {
        val p = player ?: return
        // Must run before modo changes to VIDEO, since it reads where this video came from.
        volverA = when (modo) {
            Modo.CAMARA -> Modo.CAMARA   // el video vino de la cámara: al terminar vuelve a ella
            Modo.VIDEO  -> volverA       // hereda el destino del video anterior
            else        -> null          // desde BASE/NEGRO: volver siempre a la BASE
        }
        quitarSlide(entrada)
        entrada?.let { this.entrada = it }
        salida?.let { this.salida = it }
        congelar?.let { congelarAlFinal = it }
        conAudio = audio
        // The video volume is clamped to 0..1, and the duck factor multiplies it.
        volVideo = vol.coerceIn(0f, 1f)
        cancelarRampa()
        // The preloaded file is reused only while the player still holds it. After IDLE or ENDED
        // it has to be set and prepared again.
        if (preparado == f && p.playbackState != Player.STATE_IDLE && p.playbackState != Player.STATE_ENDED) {
            p.seekTo(0) // ya está ahí: al cuadro 1, sin recarga
        } else {
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(f)))
            p.prepare()
        }
        // Cleared because the preload has now been used. A later precargar of the same file must
        // load it again.
        preparado = null
        p.volume = volumenVideo()
        p.playWhenReady = true
        videoNombre = f.nameWithoutExtension
        // The stored entry value applies, for example 1.5 s gives 1500 ms. This overrides any
        // value quitarSlide set.
        fundidoMs = (this.entrada * 1_000).toInt()
        modo = Modo.VIDEO
        if (limpio && grafica != null) graficasTapadas = true
    }

    /** Pasa a la CAMARA y destapa las gráficas. */
    fun mostrarCamara(entrada: Double?) {
        quitarSlide(entrada)
        entrada?.let { this.entrada = it }
        // The camera always ramps the video audio down over 0.25 s, whatever the entry fade.
        detenerVideo(0.25)
        fundidoMs = (this.entrada * 1_000).toInt()
        modo = Modo.CAMARA
        graficasTapadas = false
    }

    /** Vuelve a la BASE; si hay gráfica, queda tapada. */
    fun volverABase(salida: Double?) {
        volverA = null
        quitarSlide(salida)
        salida?.let { this.salida = it }
        detenerVideo(this.salida)
        fundidoMs = (this.salida * 1_000).toInt()
        // The graphics cover changes only when the mode actually changes.
        if (modo != Modo.BASE) {
            modo = Modo.BASE
            graficasTapadas = grafica != null
        }
    }

    /** Pasa a NEGRO; si hay gráfica, queda tapada. */
    fun negro(salida: Double?) {
        volverA = null
        quitarSlide(salida)
        salida?.let { this.salida = it }
        detenerVideo(this.salida)
        fundidoMs = (this.salida * 1_000).toInt()
        if (modo != Modo.NEGRO) {
            modo = Modo.NEGRO
            graficasTapadas = grafica != null
        }
    }

    /** Atenúa el audio del video (0..1); no interrumpe una rampa de salida en curso. */
    fun ponerDuck(v: Double) {
        duck = v.toFloat().coerceIn(0f, 1f)
        // While a stop ramp runs, only duck is stored. The ramp keeps controlling the volume.
        if (modo == Modo.VIDEO && rampa == null) player?.volume = volumenVideo()
    }

    // ─── Slides, gráficas y texto ─────────────────────────────────────────────────────────

    /** SLIDE: tapa la BASE sin borrarla; si había un video al aire, lo detiene y queda en BASE. */
    fun mostrarSlide(f: File, fundido: Double) {
        val img = decodificar(f) ?: return
        fundidoMs = (1_000 * fundido).toInt()
        texto = ""
        slide = img
        if (modo == Modo.VIDEO) {
            // Cleared so a video stopped by a slide never returns to the camera.
            volverA = null
            detenerVideo(fundido)
            modo = Modo.BASE
        }
    }

    /** Pone una gráfica nueva y la muestra destapada. */
    fun ponerGrafica(f: File) {
        val img = decodificar(f) ?: return
        fundidoMs = 400
        grafica = img
        graficasTapadas = false
    }
    fun quitarGrafica() { fundidoMs = 400; grafica = null }

    fun ponerTexto(t: String) { fundidoMs = 300; texto = t.trim() }

    /** PROBAR: prende el destello por 600 ms. */
    fun probar() { destello = true; principal.postDelayed({ destello = false }, 600) }
    fun avisar(t: String) { aviso = t }

    // ─── MECÁNICA ────────────────────────────────────────────────────────────────────────
    private fun volumenVideo(): Float = if (conAudio) volVideo * duck else 0f
    /**
     * Text is always cleared, even when there is no slide.
     */
    private fun quitarSlide(fundido: Double?) { texto=""; if (slide == null) return; fundido?.let { fundidoMs = (1000 * it).toInt() }; slide = null }

    /** Detiene el video bajando el volumen en pasos de 50 ms a lo largo de [fundido] segundos. */
    private fun detenerVideo(fundido: Double) {
        val p = player ?: return
        preparado = null
        // A paused or preloaded player, such as one left by precargar, is stopped at once with no
        // ramp.
        if (!p.isPlaying && p.playbackState != Player.STATE_BUFFERING) { p.stop(); return }
        cancelarRampa()
        // 20 steps per second, one every 50 ms. For example, 0.5 s gives 10 steps, and the minimum
        // is 1.
        val pasos = (20 * fundido).toInt().coerceAtLeast(1)
        val desde = p.volume
        var n = 0
        val r = object : Runnable {
            override fun run() {
                n += 1
                // Stops on the last step instead of setting volume 0. With desde 1 and 10 steps,
                // the last volume set is 0.1.
                if (n >= pasos) { p.stop(); rampa = null; return }
                p.volume = desde * (1f - n.toFloat() / pasos)
                principal.postDelayed(this, 50)
            }
        }
        rampa = r
        // With zero or negative fade the ramp is never posted, and rampa is cleared again right
        // away.
        if (fundido <= 0) { p.stop(); rampa = null } else principal.post(r)
    }
    private fun cancelarRampa() { rampa?.let { principal.removeCallbacks(it) }; rampa = null }

    /** Al terminar el video: se queda congelado, o vuelve a la CAMARA o a la BASE. */
    internal fun videoTermino() {
        // Frozen means the mode stays VIDEO on the last frame. The destination stays pending in
        // volverA.
        if (congelarAlFinal) return
        val destino = volverA
        volverA = null
        // The return to the camera is a cut with 0 s of fade; the kept entry fade stays for the
        // next order.
        if (destino == Modo.CAMARA) { mostrarCamara(null); fundidoMs = 0 } else volverABase(null)
    }
}
