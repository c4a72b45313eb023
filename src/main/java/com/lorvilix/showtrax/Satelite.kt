/*
 * Runs orders from the center on the main thread, at the center's clock time when an order carries
 * "cuando". Each order's "tipo" picks a change to Escena or Emisor in ejecutar. When a file named
 * in an order is not stored on the phone, falta shows a warning and reports it back through
 * Enlace. The remote camera depends on two fields: camaraMontada and vistaCamara, the PreviewView
 * that Lienzo shows. The camera is released only when emission has stopped and no preview view
 * holds it. Lienzo stacks Escena's layers inside a 16:9 box and fades each one by alpha. It hands
 * its PreviewView to Satelite and its TextureView to Escena, and takes them back when they leave
 * the composition. arrancar must run first.
 */
package com.lorvilix.showtrax

import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.json.JSONObject
import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

// El satélite: recibe órdenes del centro y las ejecuta a la hora del centro;
// también emite su cámara cuando el centro la pide.
object Satelite {

    /**
     * Set by arrancar. While it is null, montarCamara does nothing and rotacion falls back to 1.
     */
    private var act: MainActivity? = null
    /**
     * Timed orders, camera on/off and apagar are all posted here, so they run on one thread in the
     * order they become due.
     */
    private val principal = Handler(Looper.getMainLooper())

    // estado de la cámara remota de ESTE celular
    private var camaraMontada = false
    /**
     * Holds the PreviewView currently shown by Lienzo, or null. Camera release paths check it so a
     * visible preview keeps the camera mounted.
     */
    private var vistaCamara: PreviewView? = null

    /**
     * The provider is requested only in the SATELITE role, and runCatching discards any exception
     * so startup continues. Orders should not arrive before this sets act.
     */
    fun arrancar(a: MainActivity) {
        act = a
        Bodega.arrancar(a)
        Escena.arrancar(a)
        if (Enlace.papel == Papel.SATELITE) runCatching { ProcessCameraProvider.getInstance(a) }
    }

    // una orden del centro
    fun orden(m: JSONObject) {
        // optString gives an empty string when "tipo" is missing. Such an order matches no branch
        // in ejecutar, but if timed it still logs.
        val tipo = m.optString("tipo")
        // precargar el video en cuanto llega la orden, para que esté listo a la hora
        if (tipo == "video") Bodega.video(m.optString("nombre"))?.let { f -> principal.post { Escena.precargar(f) } }
        // NaN means "run now". optDouble also yields NaN for a value that is not a number, so a
        // malformed "cuando" runs immediately instead of failing.
        val cuando = if (m.has("cuando")) m.optDouble("cuando") else Double.NaN
        // Preloading happens above, at arrival, so the file loads during the wait. This runnable
        // runs at the due time, logs how late it ran and then executes.
        val hacer = Runnable {
            if (!cuando.isNaN()) {
                // The code treats times as seconds and scales to milliseconds. For example, cuando
                // 100.000 and ahora 100.012 log 12 ms.
                val diff = (Enlace.ahora() - cuando) * 1000
                Log.i("ShowTraxSat", "$tipo a la hora del centro: ${diff.toLong()} ms de diferencia · desfase ${(Enlace.desfase * 1000).toLong()} ms")
            }
            ejecutar(tipo, m)
        }
        // Example: cuando 50.25 and ahora 50.00 give d = 250, so the runnable is posted with a 250
        // ms delay. An order already due gives d ≤ 0 and runs at once rather than being dropped.
        // toLong truncates, so 0.9 ms becomes 0.
        if (cuando.isNaN()) principal.post(hacer)
        else ((cuando - Enlace.ahora()) * 1000).toLong().let { d ->
            if (d > 0) principal.postDelayed(hacer, d) else principal.post(hacer)
        }
    }

    /**
     * Returns null both for an absent key and for JSON null, letting Escena receive "not given". A
     * non-numeric value yields NaN, not null.
     */
    private fun num(m: JSONObject, k: String): Double? = if (m.has(k) && !m.isNull(k)) m.optDouble(k) else null

    /**
     * The file is looked up again at execution because preloading only warms it. A tipo that
     * matches no branch is ignored.
     */
    private fun ejecutar(tipo: String, m: JSONObject) {
        when (tipo) {
            "camara" -> Escena.mostrarCamara(num(m, "entrada"))
            "video" -> {
                val n = m.optString("nombre")
                val f = Bodega.video(n)
                // congelar is three-valued: null when the key is absent. audio defaults to false
                // and vol to 1.0.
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
                // "fundido" is used only by the "img" branch, where a missing value becomes a 0.0
                // fade.
                val n = m.optString("nombre"); val sal = num(m, "fundido")
                // A "que" value matching no branch does nothing. "tit" goes straight to falta.
                when (m.optString("que")) {
                    "tit" -> falta("el título", n)
                    "img" -> {
                        val f = Bodega.imagen(n)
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
        // Shows the warning locally without touching the current layers.
        Escena.avisar("Falta $cosa «$nombre»")
        // Tells the center which kind of item and which name were not found.
        Enlace.mandar(mapOf("tipo" to "faltaEnSatelite", "cosa" to cosa, "nombre" to nombre))
    }

    // ======== cámara remota: el centro la prende/apaga por orden ========
    fun camaraRemota(si: Boolean) {
        // Posted to the main thread so it interleaves correctly with scheduled orders. While
        // already emitting, turning on only asks for a key frame instead of restarting. Turning
        // off stops emission, and the camera is released only when no preview view holds it.
        principal.post {
            if (si) { montarCamara(); if (Emisor.emitiendo) Emisor.pideLlave() else Emisor.empezar() }
            else { Emisor.parar(); if (vistaCamara == null) soltarCamara() }
        }
    }

    /**
     * Called from Lienzo's factory. It mounts the camera, or retargets the preview if the camera
     * is already mounted.
     */
    fun ponerVistaCamara(pv: PreviewView) { vistaCamara = pv; montarCamara() }

    fun soltarVistaCamara(pv: PreviewView) {
        // Identity check: a late dispose of an older view is ignored once a newer view has
        // replaced it.
        if (vistaCamara !== pv) return
        vistaCamara = null
        // While emitting, the camera stays mounted and the emitter is only detached from the
        // preview.
        if (!Emisor.emitiendo) soltarCamara() else Emisor.ponerVista(null, rotacion())
    }

    private fun montarCamara() {
        // With act still null, nothing happens and no permission is asked.
        val a = act ?: return
        // Everything below runs in the permission callback. camaraMontada prevents a second
        // Emisor.montar; later calls only move the preview.
        a.pedir(Manifest.permission.CAMERA) { ok ->
            if (!ok) { Escena.avisar("Sin permiso de cámara"); return@pedir }
            if (!camaraMontada) { camaraMontada = true; Emisor.montar(a, a, vistaCamara, rotacion()) }
            else Emisor.ponerVista(vistaCamara, rotacion())
        }
    }

    /**
     * Idempotent: a second call finds camaraMontada false and returns.
     */
    private fun soltarCamara() {
        if (!camaraMontada) return
        camaraMontada = false
        Emisor.desmontar()
    }

    /**
     * On R and later, Activity.display may be null, which falls through to 1, the value of
     * Surface.ROTATION_90. The same fallback applies when act is null.
     */
    private fun rotacion(): Int =
        act?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.display?.rotation
        else @Suppress("DEPRECATION") it.windowManager.defaultDisplay.rotation } ?: 1

    /**
     * Returns to the base with no fade and stops emission. The camera is kept while a preview view
     * still shows it.
     */
    fun apagar() {
        principal.post {
            Escena.volverABase(0.0)
            Emisor.parar()
            if (vistaCamara == null) soltarCamara()
        }
    }
}

/**
 * Recomposes from Escena's observable state. Layers are drawn bottom to top: base, camera, video,
 * black, slide, graphic, text, flash.
 */
@Composable
fun Lienzo(modifier: Modifier = Modifier) {
    // ── Fundidos (alpha de capas) ──
    // fundidoMs se clampea a 0..10s.
    val fundido = Escena.fundidoMs.coerceIn(0, 10_000)
    // One tween drives the video, camera, black and slide fades. For example, a fundidoMs of 15000
    // becomes 10000. The graphic and text use fixed 400 ms and 300 ms.
    val spec = tween<Float>(fundido)
    // Only one modo is active at a time, so its layer fades in while the others fade out in a
    // crossfade.
    val aVideo by animateFloatAsState(if (Escena.modo == Modo.VIDEO) 1f else 0f, spec, label = "video")
    val aCamara by animateFloatAsState(if (Escena.modo == Modo.CAMARA) 1f else 0f, spec, label = "cam")
    val aNegro by animateFloatAsState(if (Escena.modo == Modo.NEGRO) 1f else 0f, spec, label = "negro")
    val aSlide by animateFloatAsState(if (Escena.slide != null) 1f else 0f, spec, label = "slide")
    val aGrafica by animateFloatAsState(
        if (Escena.grafica != null && !Escena.graficasTapadas) 1f else 0f,
        tween(400), label = "png"
    )
    val aTexto by animateFloatAsState(if (Escena.texto.isNotEmpty()) 1f else 0f, tween(300), label = "texto")

    // Keeps the last slide so its fade-out still has a bitmap after Escena.slide becomes null.
    var ultimoSlide by remember { mutableStateOf<ImageBitmap?>(null) }
    Escena.slide?.let { ultimoSlide = it }
    // Último PNG recibido se recuerda para poder FUNDIR el retiro (si el
    // composable se quitara al moverse Escena.grafica, la salida sería corte).
    var ultimaGrafica by remember { mutableStateOf<ImageBitmap?>(null) }
    Escena.grafica?.let { ultimaGrafica = it }
    var ultimoTexto by remember { mutableStateOf("") }
    // An empty texto keeps the previous words on screen while the alpha falls.
    if (Escena.texto.isNotEmpty()) ultimoTexto = Escena.texto

    Box(
        modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
    BoxWithConstraints(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Lienzo 16:9 encajado en el espacio disponible: el video cabe entero
        // dentro; en un espacio muy alto la imagen queda angostita pero NUNCA cortada.
        val aspecto = 16f / 9f
        // Example: an area of 2000×900 has a ratio of 2.22, above 1.78, so height is matched first
        // and the box becomes 1600×900.
        val sobraAncho = maxWidth / maxHeight > aspecto
        Box(
            Modifier.aspectRatio(aspecto, matchHeightConstraintsFirst = sobraAncho).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
        // 0. BASE del satélite: la imagen base, o el rótulo SHOW TRAX si no hay.
        Escena.base?.let { b ->
            Image(
                b,
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } ?: Text(
            "SHOW TRAX",
            color = Color(0x33FFFFFF),
            fontSize = 40.sp,
            fontWeight = FontWeight.Black
        )

        // 0.5 CÁMARA — debajo del video.
        if (Escena.modo == Modo.CAMARA || aCamara > 0.01f) {
            // Stays composed while its alpha exceeds 0.01, so the fade-out completes before the
            // PreviewView is removed and disposed.
            Box(
                Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .alpha(aCamara)
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // Keeps the exact view created by the factory so onDispose releases that same
                // instance.
                val vistaRef = remember { mutableStateOf<PreviewView?>(null) }
                AndroidView(
                    factory = { c ->
                        PreviewView(c).also {
                            vistaRef.value = it
                            it.scaleType = PreviewView.ScaleType.FILL_CENTER
                            // Compatible = TextureView.
                            it.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // Registering in the factory mounts the camera once per created view.
                            Satelite.ponerVistaCamara(it)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // Al salir de la composición se suelta la vista de la cámara.
                DisposableEffect(Unit) {
                    // Runs when the camera layer leaves the composition, after modo is no longer
                    // CAMARA and the alpha has dropped.
                    onDispose { vistaRef.value?.let { Satelite.soltarVistaCamara(it) } }
                }
            }
        }

        // 1. VIDEO — TextureView que Escena usa como superficie; la caja sigue
        //    la proporción del clip.
        Box(
            Modifier
                .fillMaxSize()
                .alpha(aVideo),
            contentAlignment = Alignment.Center
        ) {
            // Black backing fills the bars when the clip's ratio differs from the box.
            Box(Modifier.fillMaxSize().background(Color.Black))
            val tvRef = remember { mutableStateOf<TextureView?>(null) }
            // The video layer is always composed, with only its alpha changing, so the TextureView
            // and its surface persist across modes. The ratio is clamped to 0.2..5. A clip
            // narrower than 16:9, such as 0.5625, matches height first and is pillarboxed.
            AndroidView(
                factory = { c ->
                    TextureView(c).also { tvRef.value = it; Escena.ponerSuperficie(it) }
                },
                modifier = Modifier.aspectRatio(
                    Escena.proporcion.coerceIn(0.2f, 5f),
                    matchHeightConstraintsFirst = Escena.proporcion < aspecto
                )
            )
            // Al salir de la composición se suelta la superficie.
            DisposableEffect(Unit) {
                // Releases the surface only when the whole layer leaves, for example when Lienzo
                // itself is removed.
                onDispose { tvRef.value?.let { Escena.soltarSuperficie(it) } }
            }
        }

        // 2. NEGRO — cobertura total.
        if (aNegro > 0.001f) {
            // Layers below these thresholds are skipped entirely once faded out.
            Box(Modifier.fillMaxSize().alpha(aNegro).background(Color.Black))
        }

        // 2.4 SLIDE de fondo — POR ENCIMA del negro y POR DEBAJO del gráfico.
        //     El retiro también funde: conserva el último bitmap mientras se
        //     baja el alpha (no corta en seco).
        if (aSlide > 0.001f) {
            // With no slide ever shown, nothing is drawn even if the alpha is positive.
            ultimoSlide?.let { s ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .alpha(aSlide)
                        .background(Color.Black),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        s,
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }

        // 2.5 GRÁFICO PNG: ocupa TODA la pantalla y se muestra y se quita con
        //     el alpha, como el fundido a negro.
        if (aGrafica > 0.001f) {
            // graficasTapadas hides the graphic without clearing it, so it can fade back in with
            // the same bitmap.
            ultimaGrafica?.let { g ->
            Image(
                g, null,
                Modifier
                    .fillMaxSize()
                    .alpha(aGrafica),
                contentScale = ContentScale.Fit
            )
            }
        }

        // 3. TEXTO DINÁMICO.
        if (aTexto > 0.001f) {
            // ultimoTexto keeps the old words visible during the fade-out.
            Text(
                ultimoTexto,
                Modifier
                    .alpha(aTexto)
                    .padding(32.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    shadow = Shadow(color = Color.Black, blurRadius = 18f)
                )
            )
        }

        // 4. DESTELLO de conexión.
        if (Escena.destello) {
            // Drawn above every layer with no animation, so it appears and vanishes instantly.
            Box(
                Modifier.fillMaxSize().background(Color(0xD93FBF6F)),
                contentAlignment = Alignment.Center
            ) {
                Text("ENLACE OK", color = Color.Black, fontSize = 34.sp, fontWeight = FontWeight.Black)
            }
        }
        }
    }
    }
}
