/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo: one camera frame handed to an
 * ImageAnalysis.Analyzer; close() hands the frame back so the camera delivers the next one.
 */
package androidx.camera.core

import android.media.Image

/**
 * CameraX's ImageProxy also gives planes, width and height.
 */
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}
