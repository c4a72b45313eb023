package com.lorvilix.showtrax

import android.media.Image
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

/**
 * Copia tolerante YUV de tres planos con rotación y sin asignaciones por fotograma.
 * Con rotación 0 y planos empacados se copia fila a fila con put(bloque). Con
 * rotación o con pixelStride distinto de 1 lee la fuente una vez por plano y
 * arma cada fila de destino (leyéndola antes con get(lote) si el destino no está
 * empacado) y la escribe con un put(fila).
 */
internal object Yuv {

    /**
     * These buffers only grow and are shared, so calls must not overlap.
     */
    private var fuente = arrayOf(ByteArray(0), ByteArray(0), ByteArray(0))
    private var renglon = ByteArray(0)

    fun copiar(src: ImageProxy, dst: Image, rot: Int, w: Int, h: Int) {
        val sw = src.width
        val sh = src.height
        for (k in 0..2) {
            val sp = src.planes[k]
            val dp = dst.planes[k]
            // Chroma planes are half size, so 640x480 gives 320x240.
            val div = if (k == 0) 1 else 2
            plano(sp.buffer, sp.rowStride, sp.pixelStride, sw / div, sh / div,
                k, dp.buffer, dp.rowStride, dp.pixelStride, w / div, h / div, rot)
        }
    }

    private fun plano(
        sb: ByteBuffer, sRow: Int, sPix: Int, sw: Int, sh: Int, k: Int,
        db: ByteBuffer, dRow: Int, dPix: Int, dw: Int, dh: Int, rot: Int
    ) {
        sb.rewind()
        val n = sb.remaining()
        if (fuente[k].size < n) fuente[k] = ByteArray(n)
        val s = fuente[k]
        sb.get(s, 0, n)

        if (rot == 0 && sPix == 1 && dPix == 1) {
            for (y in 0 until dh) {
                if (y >= sh) break
                db.position(y * dRow)
                db.put(s, y * sRow, minOf(dw, sw))
            }
            return
        }
        // An interleaved row ends at its last sample, so dw 320 with dPix 2 gives 639 bytes, not
        // 640.
        val largo = if (dPix == 1) dw else (dw - 1) * dPix + 1
        if (renglon.size < largo) renglon = ByteArray(largo)
        val r = renglon
        for (y in 0 until dh) {
            // Reading the row first keeps the bytes between this plane's samples when the row is
            // written back.
            if (dPix != 1) {
                db.position(y * dRow)
                db.get(r, 0, minOf(largo, db.remaining()))
            }
            for (x in 0 until dw) {
                val sx: Int
                val sy: Int
                when (rot) {
                    90 -> { sx = y; sy = sh - 1 - x }
                    180 -> { sx = sw - 1 - x; sy = sh - 1 - y }
                    270 -> { sx = sw - 1 - y; sy = x }
                    else -> { sx = x; sy = y }
                }
                val i = sy * sRow + sx * sPix
                // The i < n check covers a last source row shorter than rowStride.
                r[x * dPix] = if (sx in 0 until sw && sy in 0 until sh && i < n) s[i]
                              else 0x80.toByte()
                // ^ puntos fuera del cuadro al valor neutro 0x80
            }
            db.position(y * dRow)
            db.put(r, 0, minOf(largo, db.remaining()))
        }
    }
}
