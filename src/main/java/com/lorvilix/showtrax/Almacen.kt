package com.lorvilix.showtrax

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacén de audio del móvil, en la carpeta externalFilesDir/Musica
 * (o filesDir/Musica si no hay almacenamiento externo).
 */
object Almacen {
    /**
     * Set once by arrancar; every other member reads it, so arrancar must run first.
     */
    lateinit var carpeta: File
        private set

    fun arrancar(ctx: Context) {
        // Falls back to internal storage when getExternalFilesDir returns null.
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        carpeta = File(base, "Musica").apply { mkdirs() }
    }

    /** Saneado de nombres: nada de rutas. */
    private fun limpio(id: String): String {
        // Dropping slashes keeps ids inside carpeta, and trimming leading dots blocks ".." and
        // hidden names.
        var s = id.filter { it.isLetterOrDigit() || it in "-_ ." }
        if (s.length > 90) s = s.take(90)
        return s.trimStart('.')
    }

    /** Archivo por id exacto o sin extensión. */
    fun archivo(id: String): File? {
        val s = limpio(id)
        if (s.isEmpty()) return null
        val todos = carpeta.list() ?: return null
        if (s in todos) return File(carpeta, s)
        // Falls back to the first name that is s plus an extension. File.list order is
        // unspecified, so with several extensions the pick is not fixed.
        val sinExt = todos.firstOrNull { it.startsWith("$s.") } ?: return null
        return File(carpeta, sinExt)
    }

    fun tiene(id: String): Boolean = archivo(id) != null

    fun lista(): JSONArray {
        val arr = JSONArray()
        (carpeta.listFiles() ?: emptyArray())
            .filter { it.isFile && !it.name.startsWith(".") }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .forEach {
                arr.put(JSONObject().apply {
                    put("id", it.name)
                    put("nombre", it.nameWithoutExtension)
                    // Size in MiB, so 5,242,880 bytes gives 5.0.
                    put("mb", it.length() / 1_048_576.0)
                    put("dur", duracion(it))
                })
            }
        return arr
    }

    private val duraciones = HashMap<String, Double>()

    /** Duración en segundos, cacheada por nombre, tamaño y fecha; 0.0 si no se puede leer. */
    fun duracion(f: File): Double = duraciones.getOrPut("${f.name}|${f.length()}|${f.lastModified()}") {
        try {
            val r = MediaMetadataRetriever()
            // The retriever is released even when the file can't be read.
            val ms = try {
                r.setDataSource(f.absolutePath)
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally { r.release() }
            ms / 1000.0
        } catch (e: Throwable) { 0.0 }
    }

    /** Importa desde el selector de Android (transmisión por streams). */
    fun importar(ctx: Context, uri: Uri): String? {
        val cr = ctx.contentResolver
        var nombre = ""
        // Stays -1 when the provider gives no size, so an existing file never matches and a copy
        // is made.
        var tam = -1L
        cr.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val iN = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val iT = c.getColumnIndex(OpenableColumns.SIZE)
                if (iN >= 0) nombre = c.getString(iN) ?: ""
                if (iT >= 0) tam = c.getLong(iT)
            }
        }
        var base = limpio(nombre)
        if (base.isEmpty()) base = "audio-${System.currentTimeMillis() / 1000}.m4a"
        var destino = File(carpeta, base)
        val raiz = destino.nameWithoutExtension; val ext = destino.extension; var k = 1
        while (destino.exists()) {
            // The same name and size is taken as the same audio and is not copied again. Any other
            // file is never overwritten: the next number (" 2", " 3"…) is tried.
            if (destino.length() == tam) return destino.name
            destino = File(carpeta, "$raiz ${++k}.$ext")
        }
        return try {
            cr.openInputStream(uri)!!.use { input ->
                destino.outputStream().use { output -> input.copyTo(output) }
            }
            destino.name
        } catch (e: Throwable) { null }
    }

    /** Escribe un audio recibido en base64. */
    fun guardar(id: String, ext: String, b64: String): Boolean {
        val base = limpio(id)
        if (base.isEmpty()) return false
        val e = ext.ifEmpty { "m4a" }.take(6).lowercase()
        // Avoids a doubled extension, so id "tema.mp3" with ext "mp3" stays "tema.mp3".
        val destino = File(carpeta, if (base.endsWith(".$e")) base else "$base.$e")
        return try {
            destino.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            true
        } catch (e: Throwable) { false }
    }

    fun renombrar(mapa: Map<String, String>): Map<String, String> {
        val cambios = HashMap<String, String>()
        for ((id, nuevo) in mapa) {
            val f = archivo(id) ?: continue
            val n = limpio(nuevo)
            if (n.isEmpty() || n == f.name) continue
            val dest = File(carpeta, if (n.endsWith(".${f.extension}")) n else "$n.${f.extension}")
            // Never overwrites. The result maps the old id to the new name only for renames that
            // succeeded.
            if (!dest.exists() && f.renameTo(dest)) cambios[id] = dest.name
        }
        return cambios
    }

    fun borrar(id: String) { archivo(id)?.delete() }

    fun resumen(): Pair<Int, Double> {
        // Unlike lista, this also counts hidden files.
        val fx = carpeta.listFiles() ?: emptyArray()
        return fx.size to fx.sumOf { it.length() } / 1_048_576.0
    }
}
