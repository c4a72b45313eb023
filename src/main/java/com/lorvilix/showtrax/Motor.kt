package com.lorvilix.showtrax

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject
import java.io.File

/**
 * EL MOTOR DE AUDIO. Un reproductor de verdad por cada sonido (ExoPlayer),
 * con su propio volumen y rampas. Los avisos se reportan por una sola voz:
 * [alAvisar].
 */
object Motor {
    private lateinit var ctx: Context
    var alAvisar: ((JSONObject) -> Unit)? = null

    class Instancia(val p: ExoPlayer, val lazo: Boolean) {
        var muerta = false
        var nivel = 0f
        var rampa: Runnable? = null
        var base = 1f      // volumen pedido para esta instancia
        var agacha = 1f    // reducción propia de esta instancia
        var saliendo = false   // fundiéndose tras parar: ya no la toca otra rampa
    }

    private val instancias = HashMap<String, Instancia>()
    @JvmField internal val hilo = Handler(Looper.getMainLooper())

    private var duckGeneral = 1f
    private var duckVozF = 1f
    private var maestro = 1f
    private var salida = 1f

    fun arrancar(c: Context) { ctx = c.applicationContext }

    internal fun avisar(vararg pares: Pair<String, Any>) { alAvisar?.invoke(JSONObject(pares.toMap())) }

    /**
     * Factors multiply: base 0.8, agacha 0.5, both ducks 1 gives 0.4. Maestro and salida are left
     * out so that they act at once in aplicar instead of being ramped.
     */
    private fun objetivo(ins: Instancia): Float =
        ins.base * ins.agacha * duckGeneral * duckVozF

    /** La salida del show (0 mutea, 1 al tope). */
    val salidaActual: Float get() = salida

    /**
     * A dead instance's player has been released, so it is never touched again.
     */
    internal fun aplicar(ins: Instancia) { if (!ins.muerta) ins.p.volume = (ins.nivel * maestro * salida).coerceIn(0f, 1f) }

    fun tocar(inst: String, id: String, desde: Double, vol: Double, fadeIn: Double, enLazo: Boolean) {
        val archivo = Almacen.archivo(id)
        if (archivo == null) { avisar("tipo" to "falta", "inst" to inst, "id" to id); return }
        // Replaces whatever is already playing under the same key, so the old player is released
        // and not left running unreferenced.
        parar(inst, 0.0)
        val reproductor = ExoPlayer.Builder(ctx).build()
        reproductor.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
        val ins = Instancia(reproductor, enLazo)
        ins.base = vol.toFloat().coerceIn(0f, 1f)
        // With a fade-in the level starts from silence, and the ramp at the end brings it up to
        // the target.
        ins.nivel = if (fadeIn > 0) 0f else objetivo(ins)
        instancias[inst] = ins
        aplicar(ins)
        reproductor.setRepeatMode(if (enLazo) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF)
        reproductor.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(estado: Int) {
                // Looping players never report an end. The muerta check skips players already
                // released by soltar.
                if (estado == Player.STATE_ENDED && !ins.muerta && !enLazo) {
                    avisar("tipo" to "fin", "inst" to inst)
                    soltar(inst)
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                if (ins.muerta) return
                avisar("tipo" to "falta", "inst" to inst, "id" to id)
                soltar(inst)
            }
        })
        reproductor.setMediaItem(MediaItem.fromUri(Uri.fromFile(archivo)))
        reproductor.prepare()
        // Seconds to milliseconds: 2.5 becomes 2500.
        if (desde > 0) reproductor.seekTo((desde * 1000).toLong())
        reproductor.setPlayWhenReady(true)
        if (fadeIn > 0) rampar(ins, objetivo(ins), fadeIn)
    }

    /** Para una instancia; con [fade] baja a cero y suelta al terminar. */
    fun parar(inst: String, fade: Double) {
        val ins = instancias[inst] ?: return
        if (fade <= 0) { soltar(inst); return }
        ins.saliendo = true
        rampar(ins, 0f, fade) { soltar(inst) }
    }

    /**
     * Pausa: devuelve la posición (segundos) y para la instancia fundiendo.
     */
    fun pausar(inst: String, fade: Double): Double {
        // The position must be read first, because parar may release the player and remove the
        // entry, and posicion then returns 0.0.
        val pos = posicion(inst)
        parar(inst, fade)
        return pos
    }

    fun posicion(inst: String): Double {
        val ins = instancias[inst] ?: return 0.0
        return ins.p.currentPosition / 1000.0
    }

    internal fun soltar(inst: String) {
        val ins = instancias.remove(inst) ?: return
        // Marked dead before the ramp is cancelled, so a step already queued returns without
        // touching the released player.
        ins.muerta = true
        ins.rampa?.let { hilo.removeCallbacks(it) }
        runCatching { ins.p.stop(); ins.p.release() }
    }

    /**
     * Iterates over a copy, because parar with no fade removes entries from the map.
     */
    fun pararTodo(fade: Double) { for (k in instancias.keys.toList()) parar(k, fade) }

    /** Volumen en vivo de una instancia, con rampa. */
    fun volumen(inst: String, v: Double, rampa: Double) {
        val ins = instancias[inst] ?: return
        ins.base = v.toFloat().coerceIn(0f, 1f)
        rampar(ins, objetivo(ins), rampa)
    }

    /** Reducción propia de una instancia, con rampa. */
    fun agachar(inst: String, a: Double, rampa: Double) {
        val ins = instancias[inst] ?: return
        ins.agacha = a.toFloat().coerceIn(0f, 1f)
        rampar(ins, objetivo(ins), rampa)
    }

    /** Baja global (0-1) con rampa: el golpe general. */
    fun duck(v: Double, rampa: Double) {
        duckGeneral = v.toFloat().coerceIn(0f, 1f)
        for (ins in instancias.values) rampar(ins, objetivo(ins), rampa)
    }

    /** Segundo factor global de baja (voz), con rampa. */
    fun duckVoz(v: Double, rampa: Double) {
        duckVozF = v.toFloat().coerceIn(0f, 1f)
        for (ins in instancias.values) rampar(ins, objetivo(ins), rampa)
    }

    /** Maestro en vivo. */
    fun maestro(v: Double) {
        maestro = v.toFloat().coerceIn(0f, 1f)
        for (ins in instancias.values) aplicar(ins)
    }

    /** Salida del show, global, aplicada al instante. */
    fun salida(v: Double) {
        salida = v.toFloat().coerceIn(0f, 1f)
        for (ins in instancias.values) aplicar(ins)
    }

    /** Rampa de volumen lineal (25 ms/paso). [alTerminar] corre al fundirse del todo. */
    private fun rampar(ins: Instancia, hasta: Float, segundos: Double, alTerminar: (() -> Unit)? = null) {
        // A volume, reduction or duck ramp leaves a stopping instance on its way out.
        if (ins.saliendo && alTerminar == null) return
        // Only one ramp per instance. A new ramp starts from the current nivel, so it continues
        // from where the old one stopped.
        ins.rampa?.let { hilo.removeCallbacks(it) }
        // Durations of 0.01 s or less are instant, and alTerminar runs synchronously.
        if (segundos <= 0.01) {
            ins.nivel = hasta
            aplicar(ins)
            alTerminar?.invoke()
            return
        }
        val desde = ins.nivel
        // 25 ms per step: 0.5 s gives 20 steps, and very short times give at least 1.
        val pasos = ((segundos * 1000) / 25).toInt().coerceAtLeast(1)
        var n = 0
        val paso = object : Runnable {
            override fun run() {
                if (ins.muerta) return
                n++
                ins.nivel = desde + (hasta - desde) * (n.toFloat() / pasos)
                aplicar(ins)
                if (n < pasos) hilo.postDelayed(this, 25) else {
                    ins.rampa = null
                    alTerminar?.invoke()
                }
            }
        }
        ins.rampa = paso
        hilo.post(paso)
    }
}
