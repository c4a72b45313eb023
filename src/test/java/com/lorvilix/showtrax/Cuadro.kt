/*
 * Builds a CameraX ImageProxy from byte arrays, so that frame-handling code can be fed chosen
 * pixels and checked for close. The Y plane has a row stride of w, the U and V planes w/2, and all
 * three have a pixel stride of 1. The crop is the full frame and setCropRect ignores its argument.
 * The second constructor fills Y with luz and each chroma plane with one fixed byte.
 */
package com.lorvilix.showtrax

import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/** A camera frame made by the test: YUV 4:2:0 in three packed planes of the given bytes. */
class Cuadro(private val w: Int, private val h: Int, val y: ByteArray, val u: ByteArray, val v: ByteArray,
             private val rot: Int = 0, private val ts: Long = 0) : ImageProxy {
    /**
     * With w=4 and h=2, Y is 8 bytes while U and V are 2 bytes each, a quarter of Y as 4:2:0
     * needs.
     */
    constructor(w: Int, h: Int, rot: Int, ts: Long, luz: Int) :
        this(w, h, ByteArray(w * h) { luz.toByte() }, ByteArray(w * h / 4) { 0x40 }, ByteArray(w * h / 4) { 0x70 }, rot, ts)
    /**
     * close only sets this flag, so a test can check that the frame was released.
     */
    var cerrado = false
    private class Plano(val b: ByteArray, val fila: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = fila
        override fun getPixelStride() = 1
        /**
         * Each call wraps the array afresh, so every reader starts at position 0.
         */
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(b)
    }
    override fun close() { cerrado = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(r: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(Plano(y, w), Plano(u, w / 2), Plano(v, w / 2))
    override fun getImage() = null
    override fun getImageInfo() = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = ts
        override fun getRotationDegrees() = rot
        override fun populateExifData(b: ExifData.Builder) {}
    }
}
