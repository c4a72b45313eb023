package com.lorvilix.showtrax

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * El almacén compartido por toda la app: los vídeos y las imágenes
 * (incluida la imagen base) que han sido importados a este teléfono.
 */
object Bodega {
    // Carpetas de almacenamiento (se cargan al arrancar)
    lateinit var videos: File; private set
    lateinit var imagen: File; private set
    lateinit var imagenes: File; private set

    // Contador del catálogo visible (los diálogos se recomponen al cambiar)
    var version by mutableStateOf(0); private set

    // Importaciones en curso: se suman al empezar y se restan al acabar.
    var importando by mutableStateOf(0); private set

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Compose state is changed only on the main thread, so imports and deletions may run on any
     * thread.
     */
    private fun cambio() { principal.post { version++ } }

    fun empiezaImportar(n: Int) { principal.post { importando += n } }
    /**
     * Clamped at zero so an extra terminaImportar never makes the counter negative.
     */
    fun terminaImportar() { principal.post { importando = (importando - 1).coerceAtLeast(0) } }

    fun arrancar(ctx: Context) {
        // getExternalFilesDir returns null when external storage is unavailable, so fall back to
        // internal storage.
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        videos = File(base, "Video").apply { mkdirs() }
        imagen = File(base, "Imagen").apply { mkdirs() }
        imagenes = File(base, "Imagenes").apply { mkdirs() }
    }

    val archivoBase: File get() = File(imagen, "imagen-base.jpg")

    // --- Consultas del catálogo ---

    private fun limpio(n: String) = n
        .filter { it.isLetterOrDigit() || it in "-_ .()áéíóúñÁÉÍÓÚÑü" }
        .take(120).trimStart('.')

    /**
     * listFiles gives null for a missing or unreadable folder. Dot files are skipped.
     */
    private fun lista(dir: File): List<File> = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && !it.name.startsWith(".") }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    fun listaVideos() = lista(videos)
    fun listaImagenes() = lista(imagenes)

    /** Busca en una carpeta por nombre exacto (con o sin extensión),
     *  con un segundo intento flexible tolerando mayúsculas. */
    private fun buscar(dir: File, nombre: String): File? {
        if (nombre.isBlank()) return null
        val todos = lista(dir)
        // An exact match wins first, so a file differing only in case never shadows it.
        return todos.firstOrNull { it.name == nombre || it.nameWithoutExtension == nombre }
            ?: todos.firstOrNull {
                it.name.equals(nombre, true) || it.nameWithoutExtension.equals(nombre, true)
            }
    }

    fun video(nombre: String): File? = buscar(videos, nombre)
    fun imagen(nombre: String): File? = buscar(imagenes, nombre)

    // --- Importación ---

    private fun nombreDe(ctx: Context, uri: Uri): Pair<String, Long> {
        var nombre = ""; var tamano = -1L
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val iN = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val iT = c.getColumnIndex(OpenableColumns.SIZE)
                if (iN >= 0) nombre = c.getString(iN) ?: ""
                if (iT >= 0) tamano = c.getLong(iT)
            }
        }
        // The name is sanitised before it is joined to a folder. Only allowed characters are kept,
        // it is capped at 120 characters and leading dots are removed, so it cannot start with a
        // path segment or be hidden.
        return limpio(nombre) to tamano
    }

    /** Copia el archivo de [uri] dentro de la carpeta de destino.
     *  Si ya existe con el MISMO tamaño se da por bueno y no se copia
     *  otra vez; si la copia falla, devuelve null. */
    fun importar(ctx: Context, uri: Uri, dir: File): String? {
        var (nombre, tamano) = nombreDe(ctx, uri)
        // An empty name, from no DISPLAY_NAME or from one that limpio strips entirely, becomes
        // archivo-<seconds since epoch>.
        if (nombre.isEmpty()) nombre = "archivo-" + System.currentTimeMillis() / 1000
        val dest = File(dir, nombre)
        // Skip the copy only when an existing file matches the reported size. An unknown size is
        // -1, which never equals a file length, so such sources are always copied again.
        if (dest.exists() && dest.length() == tamano) return dest.name
        return runCatching {
            ctx.contentResolver.openInputStream(uri)!!.use { ins ->
                dest.outputStream().use { out ->
                    ins.copyTo(out)
                    // Flush to storage before announcing the change, so readers see the complete
                    // file.
                    out.fd.sync()
                }
            }
            cambio(); dest.name
        }.getOrNull()
    }

    fun ponerBase(ctx: Context, uri: Uri): Boolean = runCatching {
        ctx.contentResolver.openInputStream(uri)!!.use { ins ->
            archivoBase.outputStream().use { out ->
                ins.copyTo(out)
                out.fd.sync()
            }
        }
        cambio()
        principal.post { Escena.cargarBase() }   // en el hilo principal, con el archivo ya escrito
        true
    }.getOrDefault(false)

    // --- Borrado ---

    fun borrar(f: File) { f.delete(); cambio() }

    fun quitarBase() {
        archivoBase.delete(); cambio()
        principal.post { Escena.cargarBase() }
    }
}
