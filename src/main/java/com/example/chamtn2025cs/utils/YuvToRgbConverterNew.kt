package com.example.chamtn2025cs.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.Image

/**
 * Converts a camera frame (YUV_420_888 android.media.Image) into the ARGB_8888 bitmap [yuvToRgb] is
 * given, of the image's size. Works with any row and pixel stride of the three planes (planar or
 * interleaved chroma), full-range BT.601 as cameras deliver.
 */
class YuvToRgbConverterNew(private val context: Context) {

    fun yuvToRgb(image: Image, output: Bitmap) {
        val width = image.width
        val height = image.height
        // For YUV_420_888 the planes come in Y, U, V order.
        val (yPlane, uPlane, vPlane) = image.planes
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            val yRow = row * yPlane.rowStride
            // Chroma is subsampled 2×2: image row 5 reads chroma row 2, and column 7 reads chroma
            // column 3 below.
            val uRow = (row / 2) * uPlane.rowStride
            val vRow = (row / 2) * vPlane.rowStride
            for (col in 0 until width) {
                val y = yBuffer.get(yRow + col * yPlane.pixelStride).toInt() and 0xff
                // "and 0xff" turns the signed byte into 0..255; minus 128 centres chroma, e.g.
                // byte -128 → 128 → 0.
                val u = (uBuffer.get(uRow + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
                val v = (vBuffer.get(vRow + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                // Example: y = 128, v = 50 gives r = 128 + 70.1, rounded to 198.
                val r = clamp(y + 1.402 * v)
                val g = clamp(y - 0.344136 * u - 0.714136 * v)
                val b = clamp(y + 1.772 * u)
                argb[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        // output must be mutable and at least width × height, or setPixels throws.
        output.setPixels(argb, 0, width, 0, 0, width, height)
    }

    /**
     * Rounds to the nearest integer, then keeps the result within 0..255.
     */
    private fun clamp(value: Double) = Math.round(value).toInt().coerceIn(0, 255)
}
