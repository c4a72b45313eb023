// Stand-in for the phone's H.264 hardware codecs under Robolectric, whose own MediaCodec shadow
// neither gives input images nor marks key and config buffers. Not H.264: the encoder refuses a
// frame over level 3.1 (3600 macroblocks), as hardware encoders do, and writes an
// Annex-B stream of its own (a config buffer with "SPS" and "PPS" NALs that carry the size, then a
// NAL per frame, an IDR when a key is due, with the frame's mean Y, U and V); the decoder reads it
// back, reports the size as its output format and renders each frame. Named in README.
package com.lorvilix.showtrax.stubs

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(MediaCodec::class)
class CodecDePrueba {
    private var codifica = false
    private var ancho = 0
    private var alto = 0
    private var llave = true
    private var entrada: ImagenYuv? = null
    private val entradaBruta = ByteBuffer.allocate(1 shl 20)
    private val salidas = ArrayDeque<Pair<ByteArray, Int>>()
    private var salida: ByteBuffer? = null
    private var formatoNuevo = false

    companion object {
        /** Frames the decoders rendered onto their surface. */
        @Volatile var pintados = 0
        /** Encoders made and not yet released. */
        @Volatile var codificadores = 0
        private val INICIO = byteArrayOf(0, 0, 0, 1)
    }

    @Implementation
    protected fun __constructor__(nombre: String, esTipo: Boolean, codificador: Boolean, pid: Int, uid: Int) { codifica = codificador; if (codifica) codificadores++ }

    @Implementation
    fun configure(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) {
        if (codifica) { ancho = f.getInteger(MediaFormat.KEY_WIDTH); alto = f.getInteger(MediaFormat.KEY_HEIGHT)
            // Like a hardware encoder, it refuses a frame over level 3.1's 3600 macroblocks.
            require((ancho + 15) / 16 * ((alto + 15) / 16) <= 3600) { "${ancho}x$alto no cabe en el nivel 3.1" } }
        else f.getByteBuffer("csd-0")?.let { leerTalla(ByteArray(it.remaining()).also { b -> it.duplicate().get(b) }) }
    }

    private fun leerTalla(nal: ByteArray) {
        val t = String(nal, 5, nal.size - 5).split("x")   // after the start code and the NAL header
        ancho = t[0].toInt(); alto = t[1].toInt()
    }

    @Implementation
    fun start() {
        if (codifica) salidas.addLast(INICIO + byteArrayOf(0x67) + "${ancho}x$alto".toByteArray() +
                INICIO + byteArrayOf(0x68) + "pps".toByteArray() to MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        else formatoNuevo = true
    }

    @Implementation fun stop() { salidas.clear() }
    @Implementation fun release() { salidas.clear(); if (codifica) codificadores-- }
    @Implementation protected fun finalize() {}

    @Implementation
    fun setParameters(b: Bundle?) { if (b?.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME) == true) llave = true }

    @Implementation
    fun dequeueInputBuffer(espera: Long): Int = 0   // one input buffer, always free

    @Implementation
    fun getInputImage(i: Int): Image? = if (codifica) ImagenYuv(ancho, alto).also { entrada = it } else null

    @Implementation
    fun getInputBuffer(i: Int): ByteBuffer = entradaBruta.also { it.clear() }

    @Implementation
    fun queueInputBuffer(i: Int, desde: Int, tam: Int, pts: Long, flags: Int) {
        if (codifica) {
            val img = entrada ?: return
            val media = img.planes.map { p -> val b = p.buffer; var s = 0L; for (k in 0 until b.capacity() step p.pixelStride) s += b.get(k).toInt() and 0xFF; s / (b.capacity() / p.pixelStride) }
            val es = llave; llave = false
            salidas.addLast(INICIO + byteArrayOf(if (es) 0x65 else 0x41) + media.map { (it.toInt() or 0x80).toByte() } to
                    if (es) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        } else {
            val b = ByteArray(tam).also { entradaBruta.position(desde); entradaBruta.get(it) }
            var k = 0
            while (k + 4 < b.size) {   // every NAL that follows a start code
                if (b[k] == 0.toByte() && b[k + 1] == 0.toByte() && b[k + 2] == 0.toByte() && b[k + 3] == 1.toByte()) {
                    when (b[k + 4].toInt() and 0x1F) { 1, 5 -> salidas.addLast(byteArrayOf() to 0) }
                    k += 4
                } else k++
            }
        }
    }

    @Implementation
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, espera: Long): Int {
        if (!codifica && formatoNuevo && salidas.isNotEmpty()) { formatoNuevo = false; return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED }
        val (datos, flags) = salidas.removeFirstOrNull() ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        salida = ByteBuffer.wrap(datos)
        info.set(0, datos.size, 0, flags)
        return 1
    }

    @Implementation fun getOutputBuffer(i: Int): ByteBuffer? = salida

    @Implementation
    fun releaseOutputBuffer(i: Int, pintar: Boolean) { if (pintar) pintados++ }

    @Implementation
    fun getOutputFormat(): MediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ancho, alto)
}

/** A YUV 4:2:0 image in three planes; chroma planes interleaved when [intercalado], as many encoders take them. */
class ImagenYuv(private val w: Int, private val h: Int, intercalado: Boolean = true) : Image() {
    private val planos: Array<Plane> = arrayOf<Plane>(Plano(ByteBuffer.allocate(w * h), w, 1)) + if (intercalado) {
        val uv = ByteBuffer.allocate(w * h / 2)
        arrayOf<Plane>(Plano(uv.duplicate().also { it.limit(w * h / 2 - 1) }.slice(), w, 2),
            Plano(uv.duplicate().also { it.position(1) }.slice(), w, 2))
    } else arrayOf(Plano(ByteBuffer.allocate(w * h / 4), w / 2, 1), Plano(ByteBuffer.allocate(w * h / 4), w / 2, 1))

    private class Plano(private val b: ByteBuffer, private val fila: Int, private val paso: Int) : Plane() {
        override fun getRowStride() = fila
        override fun getPixelStride() = paso
        override fun getBuffer(): ByteBuffer = b
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planos
    override fun close() {}
}
