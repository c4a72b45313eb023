package com.lorvilix.showtrax

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.BufferedReader
import java.io.File
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket

// Helpers shared by the tests: the app as a user starts it, and a bare centre speaking the protocol.

fun ctx(): Context = ApplicationProvider.getApplicationContext()

/** Launches MainActivity as a phone whose saved role is [papel] (null: a new install). */
fun lanzar(papel: Papel?): ActivityScenario<MainActivity> {
    papel?.let { ctx().getSharedPreferences("showtrax", Context.MODE_PRIVATE).edit().putString("papel", it.name).commit() }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper until [cond] holds, for [ms] at most; [vuelta] runs on each turn too. */
fun esperar(ms: Long = 10_000, vuelta: () -> Unit = {}, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < fin) { "no pasó a tiempo" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        vuelta(); Thread.sleep(20)
    }
}

/** [esperar], letting the screen settle on each turn. */
fun ComposeTestRule.hasta(ms: Long = 10_000, cond: () -> Boolean) { esperar(ms, ::waitForIdle, cond); waitForIdle() }

/** Lets a player run, the clock in small steps, until [cond] holds or [veces] steps pass. */
fun reproducir(veces: Int = 1000, cond: () -> Boolean = { false }) { repeat(veces) { if (cond()) return; pasar(10); Thread.sleep(2) } }

/** A centre on loopback that hands every line it gets to [lineas] and answers with [responder]. */
class CentroDePrueba(val responder: (String, PrintWriter) -> Unit = { _, _ -> }) {
    val puerta = ServerSocket(0)
    val lineas = java.util.concurrent.LinkedBlockingQueue<String>()
    var salida: PrintWriter? = null
    init {
        Thread {
            runCatching {
                val s: Socket = puerta.accept()
                val w = PrintWriter(s.getOutputStream(), true); salida = w
                val r: BufferedReader = s.getInputStream().bufferedReader()
                while (true) { val l = r.readLine() ?: break; lineas.add(l); responder(l, w) }
            }
        }.apply { isDaemon = true }.start()
    }
    fun cerrar() = puerta.close()
}

/** Lets [ms] of the main looper's clock pass, running what was posted for then. */
fun pasar(ms: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
    .idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

/** The next item of [q], running the main looper while it comes. */
fun <T> ComposeTestRule.sacar(q: java.util.Queue<T>): T { hasta { q.isNotEmpty() }; return q.poll()!! }

/** Writes [ms] of silent 8 kHz mono PCM as a WAV file: a real, short media file that plays and ends. */
fun wav(f: File, ms: Int = 500): File {
    val n = 8 * ms
    val b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
    f.parentFile?.mkdirs(); f.writeBytes(b.array()); return f
}

/** A small PNG of one colour. */
fun png(f: File, color: Int = android.graphics.Color.RED): File {
    val bmp = android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    f.parentFile?.mkdirs(); f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }; return f
}

/** The system picker's answer: content uris of files the test made, with their names and sizes. */
class Documentos : android.content.ContentProvider() {
    companion object {
        const val AUTORIDAD = "com.lorvilix.showtrax.documentos"
        val archivos = HashMap<String, File>()
        fun uri(f: File): android.net.Uri { archivos[f.name] = f; return android.net.Uri.parse("content://$AUTORIDAD/${f.name}") }
        fun instalar() = org.robolectric.Robolectric.setupContentProvider(Documentos::class.java, AUTORIDAD)
    }
    override fun onCreate() = true
    override fun query(u: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
            .apply { val f = archivos.getValue(u.lastPathSegment!!); addRow(arrayOf<Any>(f.name, f.length())) }
    override fun openFile(u: android.net.Uri, modo: String) =
        android.os.ParcelFileDescriptor.open(archivos.getValue(u.lastPathSegment!!), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(u: android.net.Uri) = null
    override fun insert(u: android.net.Uri, v: android.content.ContentValues?) = null
    override fun delete(u: android.net.Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Answers the picker that [act] opened with [archivos]. */
fun escogerEnElSelector(act: MainActivity, vararg archivos: File) {
    val sa = org.robolectric.Shadows.shadowOf(act)
    val pedido = sa.nextStartedActivityForResult
    val uris = archivos.map { Documentos.uri(it) }
    val datos = android.content.Intent().apply {
        data = uris.first()
        clipData = android.content.ClipData.newRawUri("", uris.first()).also { c -> uris.drop(1).forEach { c.addItem(android.content.ClipData.Item(it)) } }
    }
    sa.receiveResult(pedido.intent, android.app.Activity.RESULT_OK, datos)
}

/** MainActivity carrying the show, from behind the version gate: the test sets the role itself. */
fun ComposeTestRule.centro(): MainActivity {
    lateinit var act: MainActivity
    lanzar(null).onActivity { act = it }
    Enlace.papel = Papel.CENTRO; Enlace.porEscoger = false
    Servidor.abrir(act, Enlace.miNombre)
    hasta { Servidor.abierta && Casa.web != null }
    return act
}

/** What the centre's page calls through StxAndroid ([canal]: stx, audio or app). */
fun ComposeTestRule.pagina(canal: String, json: String) {
    val puerta = org.robolectric.Shadows.shadowOf(Casa.web).getJavascriptInterface("StxAndroid")
    puerta.javaClass.getMethod(canal, String::class.java).apply { isAccessible = true }.invoke(puerta, json)
    waitForIdle(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}
