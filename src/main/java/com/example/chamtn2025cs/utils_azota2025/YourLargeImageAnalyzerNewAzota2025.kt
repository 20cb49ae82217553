/*
 * Finds a portrait-shaped sheet in each camera frame and passes a flattened, top-down copy of it
 * to the callback. Each frame is converted from YUV to a bitmap, scaled to 1440x1080, rotated
 * upright and cropped to a 3:4 region anchored at the top. Edge detection then picks the largest
 * four-sided contour with a suitable shape and warps it flat. The result is passed on only if a
 * near-square mark is found in each of its four corner zones, and a frame with no match produces
 * no callback.
 */
package com.example.chamtn2025cs.utils_azota2025

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.example.chamtn2025cs.utils.YuvToRgbConverterNew
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import kotlin.math.hypot
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE
import org.opencv.imgproc.Imgproc.RETR_TREE
import org.opencv.imgproc.Imgproc.boundingRect
import org.opencv.imgproc.Imgproc.findContours
import org.opencv.imgproc.Imgproc.rectangle

/**
 * CameraX calls analyze once per frame. The callback receives only non-null warped mats, and
 * nothing in this class releases them afterwards, so the receiver is responsible for them.
 */
class YourLargeImageAnalyzerNewAzota2025(private val context: Context,
                                         private val canvasWidth : Int,
                                         private val canvasHeight: Int,
                                         private val onMatAvailable: (detectedMat: Mat?) -> Unit ) : ImageAnalysis.Analyzer{
    private val yuvToRgbConverterNew: YuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        try {
        val mediaImage = imageProxy.image ?: return
        val bitmapBuffer = Bitmap.createBitmap(mediaImage.width, mediaImage.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(mediaImage,bitmapBuffer)
        // The fixed 1440x1080 target does not follow the sensor's aspect ratio. Because scaling
        // happens before rotation, a 90 or 270 degree rotation yields a 1080x1440 portrait bitmap.
        val newHeight = 1080
        val newWidth = 1440
        val rotatedImage = Bitmap.createScaledBitmap(bitmapBuffer, newWidth, newHeight, true)
        val rotatedBitmap = rotateImage(rotatedImage, imageProxy.imageInfo.rotationDegrees.toFloat())
        // The cropped mat is a submat view, so it shares pixel memory with the full frame mat.
        val processImageAreaMat = getProcessImageArea(Size(rotatedBitmap.width.toDouble(),rotatedBitmap.height.toDouble()),rotatedBitmap)
        val detectedMat = detectImageContour(processImageAreaMat)
        // A null result means no contour passed every check, and the frame is dropped without a
        // callback.
        if (detectedMat != null) {
            onMatAvailable(detectedMat)
        }
        } finally {
            // The frame must be closed so CameraX delivers the next one, including when the image
            // is null and the function returns early.
            imageProxy.close()
        }
    }

    /**
     * For 90 or 270 degrees, the new bitmap has its width and height swapped relative to the
     * source.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getProcessImageArea (size: Size, bitmap : Bitmap): Mat {
        var rgbMat = Mat()
        // bitmapToMat yields a four-channel RGBA mat from the ARGB_8888 bitmap.
        Utils.bitmapToMat(bitmap, rgbMat)

        // ratio times canvasWidth equals size.width, so the region spans the full bitmap width
        // unless the height limit below narrows it. Its height follows a 405:540 (3:4) aspect,
        // anchored at the top.
        val ratio = size.width / canvasWidth
        var processImageWidth = (1.0f*canvasWidth * ratio).toInt()
        // For example, a 1080-wide rotated frame gives a height of 1440, which fits exactly. A
        // wider-than-tall frame uses the full bitmap height and a narrower, centred region.
        var processImageHeight = (processImageWidth * (540f/405f)).toInt()
        // Example for an unrotated 1440x1080 frame: a width of 1440 gives a height of 1920, which
        // is too tall. The height becomes 1080 and the width 810, centred at x 315.
        if (processImageHeight > size.height) {
            processImageHeight = size.height.toInt()
            processImageWidth = (processImageHeight * (405f/540f)).toInt()
        }
        val xPos = ((size.width - processImageWidth) / 2).toInt()
        val yPos = 0
        val myROI = Rect(xPos, yPos, processImageWidth, processImageHeight)
        matToBitmap(rgbMat)

        // The submat keeps a reference to rgbMat's pixel data, so that data stays alive as long as
        // the returned mat.
        return rgbMat.submat(myROI)
    }
    /**
     * Tries contours from largest to smallest area and returns the first warped sheet that passes,
     * or null when none does. The contour list is released on both paths.
     */
    private fun detectImageContour(mat: Mat): Mat? {
        matToBitmap(mat)

        val grayMat = Mat()
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY)

        val blurredMat = Mat()
        // The 5x5 blur suppresses noise so that Canny, with hysteresis thresholds of 75 and 200,
        // keeps mainly strong outlines.
        Imgproc.GaussianBlur(grayMat, blurredMat, Size(5.0, 5.0), 0.0)

        val edgeMat = Mat()
        Imgproc.Canny(blurredMat, edgeMat, 75.0, 200.0)
        grayMat.release()
        blurredMat.release()
        matToBitmap(edgeMat)

        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        // findContours gets a clone because some OpenCV versions alter the image passed in.
        // RETR_EXTERNAL keeps only outermost contours, so marks inside the sheet are not
        // candidates.
        val edgeCopy = edgeMat.clone()
        Imgproc.findContours(
            edgeCopy,
            contours,
            hierarchy,
            Imgproc.RETR_EXTERNAL,
            Imgproc.CHAIN_APPROX_SIMPLE
        )
        edgeCopy.release()
        edgeMat.release()
        hierarchy.release()

        if (contours.isNotEmpty()) {
            val sortedContours = contours.sortedByDescending { contour ->
                Imgproc.contourArea(contour)
            }

            for (contour in sortedContours) {
                val contour2f = MatOfPoint2f(*contour.toArray())
                val peri = Imgproc.arcLength(contour2f, true)
                val approx = MatOfPoint2f()
                // The tolerance is 2% of the perimeter. A 2000-pixel outline may drift up to 40
                // pixels, so a sheet with slightly rounded or uneven edges still reduces to four
                // vertices.
                Imgproc.approxPolyDP(
                    contour2f,
                    approx,
                    0.02 * peri,
                    true
                )
                contour2f.release()
                val approxPoints = approx.toArray()
                approx.release()

                // keep only contours approximated by four points
                if (approxPoints.size == 4) {
                    val contourMat = MatOfPoint(*approxPoints)
                    val rect = Imgproc.boundingRect(contourMat)
                    // Example: a 600x840 bounding box gives a ratio of 1.4, and in an 810-wide
                    // crop its width ratio is about 0.74, so it qualifies.
                    val heightWidthRatio = rect.height.toDouble() / rect.width.toDouble()
                    val contourWidthImageWidthRatio = rect.width.toDouble() / mat.width().toDouble()
                    // portrait-shaped contour covering more than half of the image width
                    if (heightWidthRatio in 1.2..1.7 && contourWidthImageWidthRatio > 0.5) {
                        val checkContourMat = mat.clone()
                        Imgproc.drawContours(
                            checkContourMat,
                            listOf(contourMat),
                            -1,
                            Scalar(0.0, 255.0, 0.0),
                            2
                        ) //Green color
                        matToBitmap(checkContourMat)
                        checkContourMat.release()
                        // If the warp fails the corner check, the loop moves on to the next
                        // smaller quadrilateral instead of stopping.
                        val flatImage = transFormImageWithContour(contourMat,mat)
                        contourMat.release()
                        if (flatImage != null) {
                            matToBitmap(flatImage)
                            // The returned mat does not depend on these contours, so all of them
                            // are released before returning.
                            contours.forEach { it.release() }
                            return flatImage }
                    }
                }
            }
        }
            contours.forEach { it.release() }
            return null
    }

    /**
     * Warps the quadrilateral docCnt inside mat to an upright rectangle and returns it only if all
     * four corner marks are found.
     */
    private fun transFormImageWithContour(docCnt: MatOfPoint, mat: Mat): Mat? {
        // Corners are ordered by splitting on x and then on y: the two points with the smallest x
        // form the left edge, top first. Example: (10,20),(110,25),(105,160),(12,158) gives
        // top-left (10,20), top-right (110,25), bottom-right (105,160) and bottom-left (12,158).
        val rectCoord =
            docCnt.toArray().sortedBy { it.x }.let { sorted ->
                val leftMost = sorted.take(2).sortedBy { it.y }
                val rightMost = sorted.takeLast(2).sortedBy { it.y }
                arrayOf(
                    leftMost[0],
                    rightMost[0],
                    rightMost[1],
                    leftMost[1]
                )
            }
        val (topLeft, topRight, bottomRight, bottomLeft) = rectCoord
        // widthA and widthB measure the right and left edges, while heightA and heightB measure
        // the top and bottom edges. Because the destination puts maxHeight along x, the output is
        // as wide as the longer horizontal edge and as tall as the longer vertical edge. For
        // example, an axis-aligned 100x140 quadrilateral maps to corners up to (99,139) with
        // Size(100.0, 140.0).
        val widthA = hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y)
        val widthB = hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y)
        val maxWidth = max(widthA, widthB)
        val heightA = hypot(topRight.x - topLeft.x, topRight.y - topLeft.y)
        val heightB = hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y)
        val maxHeight = max(heightA, heightB)
        val resultDocCnt = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxHeight - 1, 0.0),
            Point(maxHeight - 1, maxWidth - 1),
            Point(0.0, maxWidth - 1)
        )
        val rectCoordMat = MatOfPoint2f(rectCoord[0], rectCoord[1], rectCoord[2], rectCoord[3])
        val perspectiveTransform = Imgproc.getPerspectiveTransform(rectCoordMat, resultDocCnt)
        val warpedImgMat = Mat()
        Imgproc.warpPerspective(mat, warpedImgMat, perspectiveTransform, Size(maxHeight, maxWidth))
        matToBitmap(warpedImgMat)

        //check four-corners
        val removePixelWidth = warpedImgMat.width()*0.0081
        val removePixelHeight = (warpedImgMat.height()*0.00555).toInt()
        val processImage = warpedImgMat.submat(
            removePixelHeight, warpedImgMat.height()-removePixelHeight,
            removePixelWidth.toInt(), warpedImgMat.width() - removePixelWidth.toInt()
        )

        // The trimmed submat is used only for the check; the untrimmed warp is what gets returned.
        return if( this.confirmFourCornerOfImageContour(processImage)) {
            warpedImgMat
        } else null
    }

    /**
     * Checks four corner zones, each 6.04% of the width and 4.17% of the height, in top-left,
     * top-right, bottom-right, bottom-left order. For a 984x1386 mat, each zone is 59x57 pixels.
     * Returns true only when every zone yields an anchor.
     */
    private fun confirmFourCornerOfImageContour(mat: Mat) : Boolean{
        val rectList = arrayListOf<Rect>()
        val rectWidth = (mat.width() * 0.0604f).toInt()
        val rectHeight = (mat.height() * 0.0417f).toInt()
        rectList.add(Rect(0, 0, rectWidth, rectHeight))
        rectList.add(Rect(mat.width() - rectWidth, 0, rectWidth, rectHeight))
        rectList.add(
            Rect(
                mat.width() - rectWidth,
                mat.height() - rectHeight,
                rectWidth,
                rectHeight
            )
        )
        rectList.add(Rect(0, mat.height() - rectHeight, rectWidth, rectHeight))
        // get four-corner list
        val cornerPoints =  ArrayList<Point>()
        var cornerIdx = 0
        rectList.forEach {
            // The zone index is passed as cornerPosition. The anchor points are collected, but
            // only their count decides the result.
            val cornerPoint = findAnchorInSubImage(GradeUtilsAzota2025.createThreshBlack(mat.submat(it)), it, cornerIdx)
            cornerPoint?.let {
                cornerPoints.add(it)
            }
            cornerIdx++
        }
        if(cornerPoints.size == 4){
            return true
        }
        return false
    }
    /**
     * Returns the centre of a near-square contour in the thresholded zone, shifted into mat
     * coordinates, or null if no contour qualifies.
     */
    private fun findAnchorInSubImage(
        subImage: Mat,
        rect: Rect,
        cornerPosition: Int
    ): Point?{
        val contours =  mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_TREE includes nested contours, so the inner outline of a mark can also qualify.
        findContours(subImage,contours,hierarchy,RETR_TREE, CHAIN_APPROX_SIMPLE)
        val imgWidth = rect.width
        val imgHeight = rect.height
        var anchor : Point? = null
        contours.forEach(){
            val rectCount = boundingRect(it)
            val ratio = rectCount.width.toFloat() / rectCount.height.toFloat()
            val adaptiveWidth = rectCount.width
            val adaptiveHeight = rectCount.height
            // A width-to-height ratio between 0.75 and 1.25 accepts near-square boxes: 20x24 gives
            // 0.83 and passes, while 20x30 gives 0.67 and fails. When several contours pass, the
            // last one visited sets the anchor.
            if (ratio.toDouble() in 0.75..1.25) {
                val center = Point(
                    rectCount.x + rectCount.width / 2.0,
                    rectCount.y + rectCount.height / 2.0
                )
                // Only positions 0 to 3 set the anchor; any other value leaves it null, so that
                // corner fails.
                when(cornerPosition){
                    0, 1, 2, 3 ->  anchor = Point(center.x, center.y)
                }
                // The rectangle is drawn after the contours were found, so it does not change
                // which contours are examined.
                rectangle(
                    subImage,
                    Point(
                        rectCount.x.toDouble(),
                        rectCount.y.toDouble()
                    ),
                    Point(
                        (rectCount.x + rectCount.width).toDouble(),
                        (rectCount.y + rectCount.height).toDouble()
                    ),
                    Scalar(0.0, 255.0, 0.0),
                    1
                )
                GradeUtilsAzota2025.matToBitmap(subImage)
            }
        }
        // convert the anchor from sub-image to full-image coordinates
        anchor?.let {
            point ->
            point.x += rect.x
            point.y += rect.y
        }
        return anchor
    }

}
