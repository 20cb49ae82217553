/*
 * Turns each camera frame into a perspective-corrected crop of a sheet framed by four corner
 * anchors. analyze converts the YUV frame to an RGB bitmap, scales it to 1440x1080 and rotates it.
 * detectFourCornerInOverlay then places four square search regions from the canvas size, and
 * findAnchorInSubImage picks one anchor center in each. cropImageBasedOnAnchors warps the
 * quadrilateral the anchors form into an upright rectangle. The callback runs only when all four
 * anchors are found, and it receives a Mat that this class does not release.
 */
package com.example.chamtn2025cs.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.pow
import kotlin.math.sqrt

class YourLargeImageAnalyzerNew(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val onMatAvailable: (Mat) -> Unit
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        try {
            val image = imageProxy.image ?: return

            // Convert the YUV frame to RGB
            val bitmapResource = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            yuvToRgbConverterNew.yuvToRgb(image, bitmapResource)

            // The scale is fixed at 1440x1080 whatever the source aspect ratio, so the region
            // geometry below works in this space, which becomes 1080 wide by 1440 high after a
            // 90-degree rotation.
            val bitmapResourceSmall = Bitmap.createScaledBitmap(bitmapResource, 1440, 1080, true)

            // Rotate the image by the frame's reported rotation
            val rotatedBitmap = rotateImage(bitmapResourceSmall, imageProxy.imageInfo.rotationDegrees.toFloat())

            val inputMat = detectFourCornerInOverlay(Size(rotatedBitmap.width.toDouble(), rotatedBitmap.height.toDouble()), rotatedBitmap)

            // After processing the image, pass the resulting Mat to the callback
            inputMat?.let {
                onMatAvailable(it)
            }
        } finally {
            // The proxy is closed on every path, including an early return or an exception.
            imageProxy.close()
        }
    }

    // Helper function to rotate the image
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun detectFourCornerInOverlay(size: Size, inputBitmap: Bitmap): Mat? {
        val inputMat = Mat()
        Utils.bitmapToMat(inputBitmap, inputMat)

        val screenWidth = size.width
        val screenHeight = size.height
        // ratioH maps canvas units to bitmap pixels by height. For example, a 1440-high bitmap and
        // a 1600-high canvas give 0.9, and a 900-wide canvas then gives boxSize 900*0.14*0.9 =
        // 113.
        var ratioH: Double = size.height / canvasHeight
        var boxSize =  (canvasWidth * 0.14f * ratioH).toInt() // Size of each rectangle

        // Define the bounding box's position and size (width is 0.7 of its height)
        val boxHeight = screenHeight.toFloat() - boxSize
        // The box height leaves room for exactly one square below it, so with the numbers above
        // the bottom squares span y 1327 to 1440 and end on the image edge.
        val boxWidth = boxHeight * 0.7f

        // Calculate the top-left corner to center the box horizontally
        val boxOffsetX = screenWidth.toFloat() / 2f - boxWidth / 2f - boxSize / 2
        val boxOffsetY = 0f

        // Define the rectangles (each of size boxSize x boxSize)
        val rects = listOf(
            Rect(boxOffsetX.toInt(), boxOffsetY.toInt(), boxSize, boxSize), // Top-left
            Rect((boxOffsetX + boxWidth).toInt(), boxOffsetY.toInt(), boxSize, boxSize), // Top-right
            Rect((boxOffsetX + boxWidth).toInt(), (boxOffsetY + boxHeight).toInt(), boxSize, boxSize), // Bottom-right
            Rect(boxOffsetX.toInt(), (boxOffsetY + boxHeight).toInt(), boxSize, boxSize) // Bottom-left
        )

        val anchorPoints = mutableListOf<Point>()

        // The index ties each region to its corner rule in findAnchorInSubImage. A region with no
        // match adds nothing, so anchorPoints is in top-left, top-right, bottom-right, bottom-left
        // order only when all four regions succeed.
        rects.forEachIndexed { index, rect ->
            val roi = inputMat.submat(rect)
            val threshSubImage = GradeUtils.createThreshBlack(roi)

            GradeUtils.matToBitmap(threshSubImage)
            val anchor = findAnchorInSubImage(threshSubImage, rect, index)
            anchor?.let {
                anchorPoints.add(it)
            }
            threshSubImage.release()
            roi.release()
            println("CornerDebug")
        }
        GradeUtils.matToBitmap(inputMat)
        // With fewer than four anchors the method returns null and the callback is skipped;
        // inputMat is released on both branches.
        if (anchorPoints.size == 4) {
            val outputImage = cropImageBasedOnAnchors(inputMat, anchorPoints)
            val inputBitmapDebug = GradeUtils.matToBitmap(outputImage)
            println("CornerDebug")
            inputMat.release()
            return outputImage
        } else {
            inputMat.release()
            return null
        }
    }

    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, number: Int): Point? {
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        val rectSelected = rect.width * rect.height
        var minSumPoint: Point? = null
        var maxSumPoint: Point? = null
        var maxDiffPoint: Point? = null
        var minDiffPoint: Point? = null

        for (contour in contours) {
            val rect1 = Imgproc.boundingRect(contour)
            val aspectRatio = rect1.width.toFloat() / rect1.height
            val area = rect1.width.toFloat() * rect1.height
            // score compares the contour's bounding box with the whole region. For a 113x113
            // region (12769 px) the accepted range means about 153 to 268 px, so an 18x10 box
            // passes with a score of 0.014 and an aspect of 1.8.
            val score = area / rectSelected
            val boxMat = subImage.submat(rect1)
            // completion is the share of non-zero thresholded pixels inside the bounding box, so
            // only boxes less than half filled pass.
            val completion = Core.countNonZero(boxMat) / area
            boxMat.release()

            // Filter contours based on criteria
            if (aspectRatio in 1.3..2.5 && (score) in 0.012..0.021 && completion < 0.5) {
                val point = Point(rect1.x + rect1.width / 2.0, rect1.y + rect1.height / 2.0)

                // Find the required anchor point
                when (number) {
                    0 -> { // Top-left
                        // The top-left region keeps the candidate with the smallest x + y, and the
                        // bottom-right region below keeps the largest.
                        if (point.x + point.y < minSumPoint?.let { it.x + it.y } ?: Double.MAX_VALUE) {
                            minSumPoint = point
                        }
                    }
                    1 -> { // Top-right: the last matching contour wins
                        maxDiffPoint = point
                    }
                    2 -> { // Bottom-right
                        if (point.x + point.y > maxSumPoint?.let { it.x + it.y } ?: Double.MIN_VALUE) {
                            maxSumPoint = point
                        }
                    }
                    3 -> { // Bottom-left
                        // The bottom-left region keeps the candidate with the smallest x, ignoring
                        // y.
                        if (point.x < minDiffPoint?.let { it.x } ?: Double.MAX_VALUE) {
                            minDiffPoint = point
                        }
                    }
                }
                Imgproc.rectangle(
                    subImage,
                    Point(rect1.x.toDouble(), rect1.y.toDouble()),
                    Point((rect1.x + rect1.width).toDouble(), (rect1.y + rect1.height).toDouble()),
                    Scalar(0.0, 255.0, 0.0), 1
                )
            }
        }

        var selectedPoint: Point? = null
        when (number) {
            0 -> selectedPoint = minSumPoint
            1 -> selectedPoint = maxDiffPoint
            2 -> selectedPoint = maxSumPoint
            3 -> selectedPoint = minDiffPoint
        }
        // Adjust point coordinates to original image coordinates
        selectedPoint?.let {
            it.x += rect.x.toDouble()
            it.y += rect.y.toDouble()
        }
        contours.forEach { it.release() }
        val inputBitmapDebug = GradeUtils.matToBitmap(subImage)
        println("CornerDebug")
        return selectedPoint
    }

    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        // The anchors must be in top-left, top-right, bottom-right, bottom-left order to match
        // destPoints; any other order would mirror or twist the output.
        val sourcePoints = MatOfPoint2f(anchors[0], anchors[1], anchors[2], anchors[3])

        val (tl, tr, br, bl) = anchors

        // Calculate width and height
        val widthA = sqrt((tr.x - tl.x).pow(2) + (tr.y - tl.y).pow(2)).toInt()
        val widthB = sqrt((br.x - bl.x).pow(2) + (br.y - bl.y).pow(2)).toInt()
        // The longer of the top and bottom edges sets the width. For example, tl (50, 40) and tr
        // (950, 45) give widthA = sqrt(900² + 5²) = 900.
        val maxWidth = maxOf(widthA, widthB)

        val heightA = sqrt((bl.x - tl.x).pow(2) + (bl.y - tl.y).pow(2)).toInt()
        val heightB = sqrt((br.x - tr.x).pow(2) + (br.y - tr.y).pow(2)).toInt()
        val maxHeight = maxOf(heightA, heightB)

        // Define the destination points (top-left, top-right, bottom-right, bottom-left)
        val destPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxWidth - 1.0, 0.0),
            Point(maxWidth - 1.0, maxHeight - 1.0),
            Point(0.0, maxHeight - 1.0)
        )

        // The 3x3 homography maps each anchor to its destination corner, and warpPerspective fills
        // a maxWidth by maxHeight image of the input's type.
        val transformMatrix = Imgproc.getPerspectiveTransform(sourcePoints, destPoints)
        val outputImage = Mat(maxHeight, maxWidth, image.type())
        Imgproc.warpPerspective(image, outputImage, transformMatrix, Size(maxWidth.toDouble(), maxHeight.toDouble()))

        return outputImage
    }

}
