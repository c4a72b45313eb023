/*
 * Unit tests of Yuv.copiar, which copies a 4×2 Cuadro into an ImagenYuv and turns it by the given
 * rotation. copia gives the target a 2×4 size for 90 and 270. luma rewinds the Y plane and reads
 * it whole.
 */
package com.lorvilix.showtrax

import com.lorvilix.showtrax.stubs.ImagenYuv
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Yuv.copiar: a 4×2 frame into the encoder's image, upright for each rotation. */
class YuvTest {
    private val y = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)          // 4×2
    private fun copia(rot: Int, intercalado: Boolean = false): ImagenYuv {
        val (w, h) = if (rot == 90 || rot == 270) 2 to 4 else 4 to 2
        return ImagenYuv(w, h, intercalado).also { Yuv.copiar(Cuadro(4, 2, y, byteArrayOf(10, 11), byteArrayOf(20, 21)), it, rot, w, h) }
    }
    private fun luma(img: ImagenYuv) = ByteArray(img.planes[0].buffer.capacity()).also { img.planes[0].buffer.rewind(); img.planes[0].buffer.get(it) }

    @Test fun giraLaLuzSegunLaRotacion() {
        assertArrayEquals(y, luma(copia(0)))
        // At 90 each output row of two takes one source column from bottom to top: column 0 gives
        // 5,1, then 6,2, 7,3 and 8,4.
        assertArrayEquals(byteArrayOf(5, 1, 6, 2, 7, 3, 8, 4), luma(copia(90)))
        assertArrayEquals(byteArrayOf(8, 7, 6, 5, 4, 3, 2, 1), luma(copia(180)))
        // At 270 columns are taken from the right, top to bottom: 4,8, then 3,7, 2,6 and 1,5.
        assertArrayEquals(byteArrayOf(4, 8, 3, 7, 2, 6, 1, 5), luma(copia(270)))
    }

    @Test fun elColorIntercaladoNoPisaAlOtro() {
        val img = copia(0, intercalado = true)
        val uv = img.planes[1].buffer.duplicate().also { it.rewind() }
        // U at the even bytes, V at the odd ones of the shared buffer.
        assertEquals(listOf<Byte>(10, 20, 11), (0 until 3).map { uv.get(it) })
        assertEquals(21.toByte(), img.planes[2].buffer.get(2))
    }
}
