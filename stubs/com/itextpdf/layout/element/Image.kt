/*
 * Stand-in for iText's layout Image (iText's licence is not used here): a picture with the size
 * it is drawn at.
 */
package com.itextpdf.layout.element

import com.itextpdf.io.image.ImageData
import kotlin.math.min

class Image(val data: ImageData) {
    var imageScaledWidth: Float = data.width
        private set
    var imageScaledHeight: Float = data.height
        private set

    /** Scales up or down, keeping the aspect ratio, to the largest size within the box. */
    fun scaleToFit(fitWidth: Float, fitHeight: Float): Image {
        val scale = min(fitWidth / data.width, fitHeight / data.height)
        imageScaledWidth = data.width * scale
        imageScaledHeight = data.height * scale
        return this
    }
}
