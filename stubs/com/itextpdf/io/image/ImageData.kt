/*
 * Stand-in for iText's ImageData and ImageDataFactory (iText's licence is not used here): the
 * decoded picture of an image file, its size in points (one per pixel).
 */
package com.itextpdf.io.image

import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class ImageData(val image: BufferedImage) {
    val width: Float get() = image.width.toFloat()
    val height: Float get() = image.height.toFloat()
}

object ImageDataFactory {
    fun create(filename: String): ImageData {
        return ImageData(ImageIO.read(File(filename)) ?: throw IOException("Not an image: $filename"))
    }
}
