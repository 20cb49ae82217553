/*
 * Stand-in for org.opencv.android.Utils, the Android-only part of OpenCV's Java API (not in the JVM
 * OpenCV jar): copies pixels between an android.graphics.Bitmap and a Mat, as the Android one does.
 * bitmapToMat gives an RGBA CV_8UC4 Mat; matToBitmap takes CV_8UC1 (grey), CV_8UC3 (RGB) or
 * CV_8UC4 (RGBA) into an ARGB_8888 bitmap of the same size.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    @JvmOverloads
    fun bitmapToMat(bmp: Bitmap, mat: Mat, unPremultiplyAlpha: Boolean = false) {
        val w = bmp.width
        val h = bmp.height
        val argb = IntArray(w * h)
        bmp.getPixels(argb, 0, w, 0, 0, w, h)
        val rgba = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val c = argb[i]
            rgba[4 * i] = (c shr 16).toByte()
            rgba[4 * i + 1] = (c shr 8).toByte()
            rgba[4 * i + 2] = c.toByte()
            rgba[4 * i + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }

    @JvmStatic
    @JvmOverloads
    fun matToBitmap(mat: Mat, bmp: Bitmap, premultiplyAlpha: Boolean = false) {
        val w = mat.cols()
        val h = mat.rows()
        require(w == bmp.width && h == bmp.height) { "Mat and Bitmap sizes differ" }
        val ch = mat.channels()
        require(mat.depth() == CvType.CV_8U && (ch == 1 || ch == 3 || ch == 4)) { "Mat must be CV_8UC1, CV_8UC3 or CV_8UC4" }
        val src = ByteArray(w * h * ch)
        mat.get(0, 0, src)
        val argb = IntArray(w * h)
        for (i in argb.indices) {
            val p = i * ch
            val r = src[p].toInt() and 0xff
            val g = if (ch == 1) r else src[p + 1].toInt() and 0xff
            val b = if (ch == 1) r else src[p + 2].toInt() and 0xff
            val a = if (ch == 4) src[p + 3].toInt() and 0xff else 0xff
            argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h)
    }
}
