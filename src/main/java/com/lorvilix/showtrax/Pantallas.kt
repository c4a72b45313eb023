/*
 * Compose screens for every role of the device: the role chooser, the header with log and centre
 * finder, the monitor and remote control, the camera sender, the satellite's file panel, and the
 * centre's page with the remote camera drawn over it. Each screen reads shared state from the
 * singletons Enlace, Emisor, Bodega, Camaras, Receptor, Servidor and Microfono, and taps call
 * straight back into them. Some screens tie work to their time in composition through
 * DisposableEffect. Buscador searches only while it is shown, VistaCamara unmounts Emisor when it
 * leaves, and the camera overlay in VistaCasa clears Receptor's surface when it goes away. Panel
 * wraps the chooser, the role overlay and the devices panel in one full-screen, scrollable layout
 * with an optional close button.
 */
package com.lorvilix.showtrax

import android.Manifest
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/** El negro de fondo de la app. */
val NEGRO = Color(0xFF000000)
/**
 * GRIS is the background of cards, the header, the address field and unselected tracks. AZUL marks
 * buttons and the current role or queued track, and AMBAR marks headings and warnings.
 */
private val GRIS = Color(0xFF262626)
private val AZUL = Color(0xFF1B3F8F)
private val AMBAR = Color(0xFFFFC857)

/**
 * Text shorthand that defaults to white, 16 sp and normal weight. The modifier is passed
 * positionally as Text's second parameter.
 */
@Composable
private fun Letra(t: String, tam: TextUnit = 16.sp, color: Color = Color.White, negrita: Boolean = false, modifier: Modifier = Modifier) =
    Text(t, modifier, color = color, fontSize = tam, fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal)

/**
 * The outer 4 dp padding comes before the background, so it leaves a gap outside the blue shape.
 * The clickable comes before the inner padding, so the whole blue area, padding included, takes
 * the tap.
 */
@Composable
private fun Boton(texto: String, modifier: Modifier = Modifier, alApretar: () -> Unit) =
    Box(modifier.padding(4.dp).background(AZUL, RoundedCornerShape(8.dp)).clickable(onClick = alApretar)
        .padding(horizontal = 14.dp, vertical = 10.dp)) { Letra(texto, negrita = true) }

/** La pantalla en vivo: la escena, a pantalla completa. */
@Composable
fun PantallaVivo() = Lienzo(Modifier.fillMaxSize())

// ═════════ PAPELES ═══════════════════════════════════════════════════════════

/** El catálogo de papeles de un aparato nuevo. */
@Composable
fun EscogerPapel() = Panel("¿Qué hace este aparato?", null) { TarjetasDePapel() }

/** Las mismas tarjetas encima de todo, para cambiar de papel después. */
@Composable
fun PanelPapel(onCerrar: () -> Unit) = Panel("Papel de este aparato", onCerrar) { TarjetasDePapel() }

/** A full-screen panel over the rest, with its title and, given [onCerrar], a close button. */
@Composable
private fun Panel(titulo: String, onCerrar: (() -> Unit)?, contenido: @Composable () -> Unit) {
    // Modifier order matters here. The background comes before the insets padding, so black also
    // fills behind the system bars. The scroll comes after the insets, so content scrolls inside
    // the safe area, and the 16 dp padding sits inside the scroll, so it moves with the content.
    Column(Modifier.fillMaxSize().background(NEGRO).windowInsetsPadding(WindowInsets.safeDrawing)
        .verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the close button to the end of the row.
            Letra(titulo, 22.sp, negrita = true, modifier = Modifier.weight(1f))
            // When onCerrar is null, as EscogerPapel passes, no close button is drawn and the
            // chooser can only be left by picking a role.
            onCerrar?.let { Boton("Cerrar", alApretar = it) }
        }
        contenido()
    }
}

@Composable
private fun TarjetasDePapel() {
    // CompositionLocal values can only be read during composition, so the context is captured here
    // for the click lambdas below.
    val ctx = LocalContext.current
    for (p in Papel.entries) {
        // No card is highlighted while the first choice is pending, even though Enlace.papel
        // already holds a value then.
        val mio = p == Enlace.papel && !Enlace.porEscoger
        // Alpha comes before background, so an unavailable role's whole card, fill included, is
        // drawn at 40%. Its clickable is disabled, so the tap never reaches Enlace.ponerPapel.
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).alpha(if (p.disponible) 1f else 0.4f)
            .background(if (mio) AZUL else GRIS, RoundedCornerShape(10.dp))
            .clickable(enabled = p.disponible) { Enlace.ponerPapel(ctx, p) }.padding(12.dp)) {
            Letra(p.nombre, 18.sp, negrita = true)
            Letra(p.explicacion, 14.sp, Color(0xFFCCCCCC))
        }
    }
}

// ═════════ CABECERA, BITÁCORA Y BUSCADOR ═════════════════════════════════════

@Composable
fun Cabecera(verBitacora: Boolean, onPapel: () -> Unit, onBitacora: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(GRIS).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The role name is the button that opens the role panel; onPapel is the caller's handler.
        Letra(Enlace.papel.nombre, 18.sp, AMBAR, true, Modifier.clickable(onClick = onPapel).padding(8.dp))
        // The middle text is built from two parts. With a connection named "Sala" and viaje 42, it
        // reads "Enlazado con Sala · 42 ms". A null viaje adds nothing, and no connection gives
        // "Sin centro".
        val centro = Enlace.conectado?.let { "Enlazado con ${it.nombre}" } ?: "Sin centro"
        val viaje = Enlace.viaje?.let { " · $it ms" }.orEmpty()
        Letra(centro + viaje, 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        // The label follows the flag the caller passes in; the button only reports the tap.
        Boton(if (verBitacora) "Cerrar bitácora" else "Bitácora", alApretar = onBitacora)
    }
}

@Composable
fun Bitacora() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        for (a in Enlace.bitacora) {
            // The mark is chosen from the entry's sale field: true gives "→ ", false gives "← ",
            // and null adds no mark.
            val marca = when (a.sale) { true -> "→ "; false -> "← "; null -> "" }
            Letra("${a.hora}  $marca${a.texto}", 14.sp)
        }
    }
}

@Composable
fun Buscador() {
    // Keyed on Unit, so the search starts once when Buscador enters composition. dejarDeBuscar
    // runs when it leaves, for example once the caller switches to a role view or opens the log.
    DisposableEffect(Unit) {
        Enlace.buscar()
        onDispose { Enlace.dejarDeBuscar() }
    }
    // The typed address lives only as long as this composable does and starts empty each time the
    // finder reappears.
    var direccion by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Letra(Enlace.aviso, 16.sp, AMBAR)
        // Each centre Enlace has found becomes a full-width row; tapping it connects to that
        // centre.
        for (c in Enlace.centros) {
            Letra("${c.nombre}  (${c.host})", 18.sp, negrita = true, modifier = Modifier.fillMaxWidth()
                .padding(vertical = 6.dp).background(GRIS, RoundedCornerShape(8.dp))
                .clickable { Enlace.conectar(c) }.padding(12.dp))
        }
        Letra("Dirección del centro (host o host:puerto)", 14.sp, modifier = Modifier.padding(top = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(direccion, { direccion = it }, Modifier.weight(1f).background(GRIS).padding(12.dp),
                singleLine = true, textStyle = TextStyle(Color.White, 18.sp), cursorBrush = SolidColor(Color.White))
            // The field's text is handed over exactly as typed; splitting it into host and port is
            // left to Enlace.conectarA.
            Boton("Entrar") { Enlace.conectarA(direccion) }
        }
    }
}

// ═════════ MONITOR Y MANDO ═══════════════════════════════════════════════════

@Composable
private fun Reloj(tic: Long) {
    val s = Enlace.show
    // Both lines are computed from the show and the tic passed in, so the clock text changes
    // whenever the caller's tic does.
    Letra(s.etiquetaReloj(tic), 18.sp, AMBAR, true)
    Letra(s.textoReloj(tic), 64.sp, negrita = true)
}

@Composable
private fun LoQueViene() {
    val s = Enlace.show
    // Each of the four lines appears only when its text is non-empty, so an empty show draws
    // nothing here.
    if (s.ahora.isNotEmpty()) Letra("AHORA: ${s.ahora}", 20.sp, negrita = true)
    if (s.notaAhora.isNotEmpty()) Letra(s.notaAhora, 16.sp, AMBAR)
    if (s.proxima.isNotEmpty()) Letra("SIGUE: ${s.proxima}", 18.sp)
    if (s.notaProxima.isNotEmpty()) Letra(s.notaProxima, 16.sp, AMBAR)
}

@Composable
fun Monitor(tic: Long) {
    val s = Enlace.show
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Reloj(tic)
        LoQueViene()
        if (s.sonando.isNotEmpty()) {
            // Sounding ids are turned into track names through Enlace.pistas, and an id with no
            // matching track is shown as is. With pistas holding t1 named "Intro", ["t1","zz"]
            // gives "SUENA: Intro, zz".
            val nombres = s.sonando.map { id -> Enlace.pistas.firstOrNull { it.id == id }?.nombre ?: id }
            Letra("SUENA: " + nombres.joinToString(", "), 16.sp)
        }
        if (Enlace.recado.isNotEmpty())
            // The message is drawn black on an amber band. The top padding comes before the
            // background, so it leaves a gap above the band.
            Letra(Enlace.recado, 26.sp, NEGRO, true, Modifier.fillMaxWidth().padding(top = 12.dp).background(AMBAR).padding(12.dp))
        // Shown whenever the show reports that it is not up to date.
        if (!s.alDia()) Letra("Sin noticias del centro", 14.sp, Color(0xFFFF6B6B))
    }
}

@Composable
fun Mando(tic: Long) {
    val s = Enlace.show
    // This column does not scroll. Only the track list below, weighted to fill the rest, scrolls,
    // so the clock and the MIC buttons stay in place.
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Reloj(tic)
        if (s.acto.isNotEmpty()) Letra(s.acto, 16.sp)
        LoQueViene()
        Row {
            // Each button sends a fixed command string through Enlace.cmd.
            Boton("MIC") { Enlace.cmd("micOn") }
            Boton("DUCK MIC") { Enlace.cmd("micDuck") }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The loop below still runs while the wait notice is shown, over whatever pistas
            // holds.
            if (!Enlace.listaLlego) Letra("Esperando la lista del centro…", 16.sp)
            for (p in Enlace.pistas) {
                // The marks are joined from the flags. With falta and enGo both set it gives
                // "FALTA GO", with only enGo "GO", and with neither an empty string that is not
                // drawn.
                val marcas = listOfNotNull("FALTA".takeIf { p.falta }, "GO".takeIf { p.enGo }).joinToString(" ")
                // The queued track is drawn blue. Note rows are not clickable, so only real tracks
                // reach Enlace.disparar.
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)
                    .background(if (s.enColaId == p.id) AZUL else GRIS)
                    .clickable(enabled = !p.esNota) { Enlace.disparar(p.id) }.padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A note shows no number and a grey name.
                    Letra(if (p.esNota) "" else "${p.num}", 16.sp, AMBAR, true)
                    Letra(p.nombre, 16.sp, if (p.esNota) Color(0xFFAAAAAA) else Color.White, modifier = Modifier.weight(1f))
                    if (marcas.isNotEmpty()) Letra(marcas, 14.sp, AMBAR, true)
                }
            }
        }
    }
}

// ═════════ CÁMARA ════════════════════════════════════════════════════════════

@Composable
fun VistaCamara() {
    // Assumes the host activity is MainActivity; any other host makes this cast throw.
    val act = LocalContext.current as MainActivity
    val dueño = LocalLifecycleOwner.current
    var sinPermiso by remember { mutableStateOf(false) }
    // Keyed on Unit, so Emisor is unmounted once, when the camera view leaves composition.
    DisposableEffect(Unit) { onDispose { Emisor.desmontar() } }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // The factory runs when the PreviewView is created. Camera permission is asked then: a
        // refusal sets sinPermiso, and a grant mounts Emisor with this lifecycle owner and the
        // preview.
        AndroidView({ c ->
            PreviewView(c).also { pv ->
                act.pedir(Manifest.permission.CAMERA) { ok -> sinPermiso = !ok; if (ok) Emisor.montar(act, dueño, pv) }
            }
        }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        if (sinPermiso) Letra("Sin permiso de cámara", 16.sp, AMBAR)
        Letra(if (Emisor.emitiendo) "EMITIENDO AL CENTRO" else "En espera del centro", 20.sp, negrita = true)
        // Frame rate and bitrate are read straight from Emisor.
        Letra("${Emisor.porSegundo} cuadros/s · ${Emisor.kbps} kbit/s", 16.sp)
        if (Emisor.talla.isNotEmpty()) Letra(Emisor.talla, 14.sp)
        // Any problem Emisor reports is shown in red.
        if (Emisor.problema.isNotEmpty()) Letra(Emisor.problema, 14.sp, Color(0xFFFF6B6B))
    }
}

// ═════════ SATÉLITE ══════════════════════════════════════════════════════════

/** La escena del satélite en el propio teléfono; al tocarla se abre su panel. */
@Composable
fun EscenaEnTelefono(onPanel: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Lienzo is drawn first, so the empty clickable Box sized to it lies on top and catches a
        // tap anywhere on the scene.
        Lienzo()
        Box(Modifier.matchParentSize().clickable(onClick = onPanel))
    }
}

/** La escena en la pantalla externa. */
@Composable
fun SateliteScreen() = Lienzo()

@Composable
fun PanelSatelite(onVolver: () -> Unit) {
    val act = LocalContext.current as MainActivity
    // Keying remember on Bodega.version re-reads both file lists only when that number changes.
    // Between changes the remembered lists are shown.
    val v = Bodega.version
    val videos = remember(v) { Bodega.listaVideos() }
    val imagenes = remember(v) { Bodega.listaImagenes() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Boton("Volver a la escena", alApretar = onVolver)
        // Shown while Bodega.importando is above zero.
        if (Bodega.importando > 0) Letra("Importando ${Bodega.importando}…", 16.sp, AMBAR)
        if (Escena.aviso.isNotEmpty()) Letra(Escena.aviso, 16.sp, AMBAR)
        Letra("VIDEOS", 18.sp, negrita = true)
        for (f in videos) Archivo(f)
        // Videos are imported into Bodega.videos and images into Bodega.imagenes; both go through
        // importar below.
        Boton("Importar videos") { importar(act, "video/*", Bodega.videos) }
        Letra("IMÁGENES", 18.sp, negrita = true)
        for (f in imagenes) Archivo(f)
        Boton("Importar imágenes") { importar(act, "image/*", Bodega.imagenes) }
        Letra("IMAGEN BASE", 18.sp, negrita = true)
        Row {
            Boton("Poner imagen base") {
                // Only the first picked image is used. Bodega.ponerBase runs on a new thread, off
                // the main thread.
                act.escoger(arrayOf("image/*")) { uris ->
                    uris.firstOrNull()?.let { u -> Thread { Bodega.ponerBase(act, u) }.start() }
                }
            }
            Boton("Quitar imagen base") { Bodega.quitarBase() }
        }
    }
}

@Composable
private fun Archivo(f: File) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Letra(f.name, 16.sp, modifier = Modifier.weight(1f))
        // The button label carries the file name, so every delete button has its own text.
        Boton("Borrar ${f.name}") { Bodega.borrar(f) }
    }
}

/** Escoger archivos y copiarlos a la bodega, fuera del hilo principal. */
private fun importar(act: MainActivity, tipo: String, dir: File) = act.escoger(arrayOf(tipo)) { uris: List<Uri> ->
    if (uris.isEmpty()) return@escoger
    // The count is set before the thread starts, so the progress line shows the total at once.
    // Bodega.terminaImportar is called once per file, after each copy. An empty pick has already
    // returned above, so the counter is left untouched.
    Bodega.empiezaImportar(uris.size)
    Thread { for (u in uris) { Bodega.importar(act, u, dir); Bodega.terminaImportar() } }.start()
}

// ═════════ CENTRO ════════════════════════════════════════════════════════════

/** La pantalla del centro: la página del show y, encima, la cámara remota en pantalla. */
@Composable
fun VistaCasa(onAparatos: () -> Unit) {
    val act = LocalContext.current as MainActivity
    Box(Modifier.fillMaxSize()) {
        // An Android View can have only one parent, and adding one that still has a parent throws.
        // So the view from Casa.crear is detached from any previous parent before AndroidView adds
        // it.
        AndroidView({ Casa.crear(act).also { w -> (w.parent as? ViewGroup)?.removeView(w) } }, Modifier.fillMaxSize())
        if (Camaras.enPantalla) {
            // Leaving the overlay clears Receptor's surface, whether or not the TextureView
            // reported its destruction.
            DisposableEffect(Unit) { onDispose { Receptor.ponerSuperficie(null) } }
            Column(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.4f).padding(8.dp)) {
                AndroidView({ c -> TextureView(c).apply { surfaceTextureListener = Superficie } },
                    Modifier.fillMaxWidth().aspectRatio(Receptor.proporcion.coerceIn(0.2f, 5f)))
                Letra(Receptor.diagnostico, 12.sp)
            }
        }
        // The Aparatos button is drawn last in the Box, so it sits above the page and the camera
        // overlay.
        Boton("Aparatos", Modifier.align(Alignment.BottomEnd), onAparatos)
    }
}

/** Le da al Receptor la superficie del TextureView mientras exista. */
private object Superficie : TextureView.SurfaceTextureListener {
    /**
     * Each new SurfaceTexture is wrapped in a Surface and handed to Receptor.
     */
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = Receptor.ponerSuperficie(Surface(st))
    /**
     * The surface is cleared in Receptor first; returning true then lets the TextureView release
     * the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { Receptor.ponerSuperficie(null); return true }
    /**
     * Size changes and frame updates need no action.
     */
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}

/** Los aparatos del centro: su dirección, los invitados, las cámaras y las entradas del micrófono. */
@Composable
fun PanelAparatos(onCerrar: () -> Unit) {
    Panel("APARATOS", onCerrar) {
        // Shows this phone's address and Servidor.PUERTO, followed by whether the door is open.
        Letra("Este teléfono: ${Servidor.miDireccion()}:${Servidor.PUERTO} · " +
                if (Servidor.abierta) "puerta abierta" else "puerta cerrada", 16.sp)
        Letra("INVITADOS", 18.sp, AMBAR, true)
        // One line per guest, pairing its name with its role.
        for ((nombre, papel) in Servidor.invitados) Letra("$nombre · $papel", 16.sp)
        Letra("CÁMARAS", 18.sp, AMBAR, true)
        for (n in Camaras.disponibles()) {
            // The active camera is marked with a dot, and tapping any name makes it active through
            // Camaras.poner.
            Letra((if (n == Camaras.activa) "● " else "") + n, 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { Camaras.poner(n) }.padding(8.dp))
        }
        Boton("Quitar la cámara") { Camaras.quitar() }
        Letra("MICRÓFONO", 18.sp, AMBAR, true)
        for (e in Microfono.entradas) {
            // The chosen input is matched by id, marked with a dot, and tapping an entry selects
            // it.
            Letra((if (e.id == Microfono.elegida) "● " else "") + e.nombre, 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { Microfono.elegir(e.id) }.padding(8.dp))
        }
        Letra("BITÁCORA", 18.sp, AMBAR, true)
        // Servidor's log lines are listed below, in the order it holds them.
        for (l in Servidor.bitacora) Letra(l, 13.sp)
    }
}
