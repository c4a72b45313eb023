package com.lorvilix.showtrax

import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.json.JSONObject

// El satélite: recibe órdenes del centro y las ejecuta a la hora del centro;
// también emite su cámara cuando el centro la pide.
object Satelite {

    private var act: MainActivity? = null
    private val principal = Handler(Looper.getMainLooper())

    // estado de la cámara remota de ESTE celular
    private var camaraMontada = false
    private var vistaCamara: PreviewView? = null

    fun arrancar(a: MainActivity) {
        act = a
        Bodega.arrancar(a)
        Escena.arrancar(a)
        // only the satellite warms up the camera provider; failures are ignored.
        if (Enlace.papel == Papel.SATELITE) runCatching { ProcessCameraProvider.getInstance(a) }
    }

    // una orden del centro
    fun orden(m: JSONObject) {
        val tipo = m.optString("tipo")
        // precargar el video en cuanto llega la orden, para que esté listo a la hora
        if (tipo == "video") Bodega.video(m.optString("nombre"))?.let { f -> principal.post { Escena.precargar(f) } }
        // cuando is in seconds on the center's clock; when it is missing the order runs right
        // away.
        val cuando = if (m.has("cuando")) m.optDouble("cuando") else Double.NaN
        val hacer = Runnable {
            if (!cuando.isNaN()) {
                // a positive difference means the order ran late.
                val diff = (Enlace.ahora() - cuando) * 1000
                Log.i("ShowTraxSat", "$tipo a la hora del centro: ${diff.toLong()} ms de diferencia · desfase ${(Enlace.desfase * 1000).toLong()} ms")
            }
            ejecutar(tipo, m)
        }
        if (cuando.isNaN()) principal.post(hacer)
        else ((cuando - Enlace.ahora()) * 1000).toLong().let { d ->
            if (d > 0) principal.postDelayed(hacer, d) else principal.post(hacer)
        }
    }

    /**
     * null for a missing or JSON-null key, so the callee applies its own default instead of 0.
     */
    private fun num(m: JSONObject, k: String): Double? = if (m.has(k) && !m.isNull(k)) m.optDouble(k) else null

    private fun ejecutar(tipo: String, m: JSONObject) {
        when (tipo) {
            "camara" -> Escena.mostrarCamara(num(m, "entrada"))
            "video" -> {
                val n = m.optString("nombre")
                val f = Bodega.video(n)
                if (f == null) falta("el video", n) else Escena.mostrarVideo(
                    f, num(m, "entrada"), num(m, "salida"),
                    if (m.has("congelar")) m.optBoolean("congelar") else null,
                    m.optBoolean("audio"), m.optDouble("vol", 1.0).toFloat(),
                    m.optBoolean("limpio"))
            }
            "negro" -> { Emisor.parar(); Escena.negro(num(m, "salida")) }
            "base" -> Escena.volverABase(num(m, "salida"))
            "prueba" -> Escena.probar()
            "duck" -> Escena.ponerDuck(m.optDouble("v", 1.0))
            "textoPantalla" -> Escena.ponerTexto(m.optString("texto"))
            "dispara" -> {
                val n = m.optString("nombre"); val sal = num(m, "fundido")
                when (m.optString("que")) {
                    "tit" -> falta("el título", n)
                    "img" -> {
                        val f = Bodega.imagen(n)
                        // without fundido the slide appears with 0.0.
                        if (f != null) Escena.mostrarSlide(f, sal ?: 0.0) else falta("la imagen", n)
                    }
                    "png" -> {
                        val f = Bodega.imagen(n)
                        if (f != null) Escena.ponerGrafica(f) else falta("la gráfica", n)
                    }
                    "pngoff" -> Escena.quitarGrafica()
                    "titoff" -> Escena.ponerTexto("")
                }
            }
        }
    }

    // el video/imagen que manda el centro no está en este celular: avisar y NO cambiar la pantalla
    private fun falta(cosa: String, nombre: String) {
        Escena.avisar("Falta $cosa «$nombre»")
        Enlace.mandar(mapOf("tipo" to "faltaEnSatelite", "cosa" to cosa, "nombre" to nombre))
    }

    // ======== cámara remota: el centro la prende/apaga por orden ========
    fun camaraRemota(si: Boolean) {
        principal.post {
            // if it is already emitting, it asks for a key chunk so the new viewer can start
            // decoding.
            if (si) { montarCamara(); if (Emisor.emitiendo) Emisor.pideLlave() else Emisor.empezar() }
            else { Emisor.parar(); if (vistaCamara == null) soltarCamara() }
        }
    }

    fun ponerVistaCamara(pv: PreviewView) { vistaCamara = pv; montarCamara() }

    fun soltarVistaCamara(pv: PreviewView) {
        // identity check, so releasing an older view does not clear a newer one.
        if (vistaCamara !== pv) return
        vistaCamara = null
        // still emitting: keep the camera and only detach the preview.
        if (!Emisor.emitiendo) soltarCamara() else Emisor.ponerVista(null, rotacion())
    }

    private fun montarCamara() {
        val a = act ?: return
        a.pedir(Manifest.permission.CAMERA) { ok ->
            if (!ok) { Escena.avisar("Sin permiso de cámara"); return@pedir }
            // the camera is mounted once; later calls only swap the preview view.
            if (!camaraMontada) { camaraMontada = true; Emisor.montar(a, a, vistaCamara, rotacion()) }
            else Emisor.ponerVista(vistaCamara, rotacion())
        }
    }

    private fun soltarCamara() {
        if (!camaraMontada) return
        camaraMontada = false
        Emisor.desmontar()
    }

    /**
     * falls back to 1 when there is no activity or display.
     */
    private fun rotacion(): Int =
        act?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.display?.rotation
        else @Suppress("DEPRECATION") it.windowManager.defaultDisplay.rotation } ?: 1

    fun apagar() {
        // posted so it runs after orders already posted, but not after delayed ones.
        principal.post {
            Escena.volverABase(0.0)
            Emisor.parar()
            if (vistaCamara == null) soltarCamara()
        }
    }
}
