package com.example.chamtn2025cs.utils_qm2025_khtn_10

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.example.chamtn2025cs.utils.YuvToRgbConverterNew
import com.example.chamtn2025cs.utils_qm2025.GradeUtils2025
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.pow
import kotlin.math.sqrt

class YourLargeImageAnalyzerNewQM2025KHTN10(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val viewFinder: View,
    private val onMatAvailable: (Mat) -> Unit // Callback to send the processed Mat
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context) // Custom converter for YUV to RGB.

    /**
     * Processes each frame from the camera.
     *
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A missing underlying image drops the frame without converting anything.
        val image = imageProxy.image ?: run { imageProxy.close(); return }

        // Convert YUV to Bitmap
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(image, bitmap)

        // Resize the Bitmap to 1440x1080
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 1440, 1080, true)


        // Rotate and crop the Bitmap
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees.toFloat()
        val rotatedBitmap = rotateImage(resizedBitmap, rotationDegrees)

        val croppedBitmap = cropBitmapToViewFinder(rotatedBitmap, viewFinder)

        // Detect four-corner anchors
        val mat = detectFourCornerInOverlay(Size(croppedBitmap.width.toDouble(), croppedBitmap.height.toDouble()), croppedBitmap)


        // A frame without four anchors produces null, so the callback never runs for it.
        mat?.let { onMatAvailable(it) }
        // CameraX delivers no further frames until this proxy is closed. The null-image check
        // closes the proxy itself before returning.
        imageProxy.close()
    }


    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }


    /**
     * Crops the Bitmap to match the ViewFinder's aspect ratio.
     *
     */
    private fun cropBitmapToViewFinder(bitmap: Bitmap, viewFinder: View): Bitmap {
        // Both the crop ratio and the validation use this constant. A viewFinder with a different
        // ratio only logs a warning and the crop still uses 7:10.
        val targetRatio = 7f / 10f
        val actualRatio = viewFinder.width.toFloat() / viewFinder.height.toFloat()

        // Validate ratio
        if (Math.abs(targetRatio - actualRatio) > 0.01) {
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 7:10. Check layout or rendering.")
        }

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()

        val finalWidth: Int
        val finalHeight: Int

        if (bitmapRatio > targetRatio) {
            // The bitmap is "wide" compared to 7:10
            // Keep the full height and scale the width from it
            finalHeight = bitmapHeight
            finalWidth = (finalHeight * targetRatio).toInt()
        } else {
            // The bitmap is "tall" or equal compared to 7:10
            finalWidth = bitmapWidth
            // Tall branch example: a 700x1200 bitmap has ratio about 0.583, so width stays 700 and
            // height becomes 1000, which fits inside 1200.
            finalHeight = (bitmapWidth / targetRatio).toInt()
        }

        // Calculate the top-left corner so the crop is centered
        val xOffset = Math.max((bitmapWidth - finalWidth) / 2, 0)
        val yOffset = Math.max((bitmapHeight - finalHeight) / 2, 0)

        // Perform the crop
        return Bitmap.createBitmap(bitmap, xOffset, yOffset, finalWidth, finalHeight)
    }

    private fun detectFourCornerInOverlay(size: Size, bitmap: Bitmap): Mat? {
        // Convert the bitmap to Mat
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)

        // Image width and height in pixels
        val widthScale = size.width.toFloat()
        val heightScale = size.height.toFloat()

        // Corner boxes are sized relative to the image height
        val cornerSize = (0.14f * heightScale).toInt()
        // Left and right boxes are cornerSize wide and gapBetweenAnchors apart, so together they
        // span the full image width and xOffset comes out near zero.
        val gapBetweenAnchors = widthScale - cornerSize // Horizontal distance between left and right boxes
        // Example for a 1008x1440 crop: cornerSize = 201, the gap is 807, and xOffset = 504 -
        // 403.5 - 100 = 0.5, truncated to 0.
        val xOffset = widthScale / 2 - gapBetweenAnchors / 2 - cornerSize / 2
        val yOffset = 0f  // Start at the top of the image
        // Vertical position of the bottom boxes
        val yBottom = (heightScale - cornerSize) / gapBetweenAnchors * gapBetweenAnchors + yOffset

        val topLeft1 = Rect(
            xOffset.toInt(),
            yOffset.toInt(),
            cornerSize,
            cornerSize
        )
        val topRight1 = Rect(
            (xOffset + (gapBetweenAnchors)).toInt(),
            yOffset.toInt(),
            cornerSize,
            cornerSize
        )
        val bottomRight1 = Rect(
            (xOffset + (gapBetweenAnchors)).toInt(),
            yBottom.toInt(),
            cornerSize,
            cornerSize
        )
        val bottomLeft1 = Rect(
            xOffset.toInt(),
            yBottom.toInt(),
            cornerSize,
            cornerSize
        )

        // List of corner rects for processing
        val corners = arrayListOf(topLeft1, topRight1, bottomRight1, bottomLeft1)
        val anchorPoints = mutableListOf<Point>()

        // Process each corner
        for ((i, rect) in corners.withIndex()) {
            val roiMat = mat.submat(rect)
            val threshImage = GradeUtils2025KHTN10.createThreshBlack(roiMat)
            val anchorPoint = findAnchorInSubImage(threshImage, rect, i)
            // A corner with no qualifying contour adds nothing, so fewer than four points means
            // the frame is rejected.
            anchorPoint?.let { anchorPoints.add(it) }
            roiMat.release()
            threshImage.release()
        }
        GradeUtils2025.matToBitmap(mat)
        println("Dung")
        // Only the count is checked, and the list order matches the corner order only because all
        // four were found.
        if (anchorPoints.size == 4) {
            // Enough anchors were found
            val croppedMat = cropImageBasedOnAnchors(mat, anchorPoints)  // Crop based on anchors
            GradeUtils2025KHTN10.matToBitmap(croppedMat)
            mat.release()
            return croppedMat
        }
        mat.release()
        return null
    }

    /**
    Finds the anchor point in a subimage.
     */
    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, cornerPosition: Int): Point? {
        val hierarchy = Mat()
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE )
        hierarchy.release()

        var largestEmptyAnchorArea = 0f
        var bestAnchorContour: MatOfPoint? = null

        for (contour in contours)
        {
            val contourRect = Imgproc.boundingRect(contour)
            // These metrics come from the bounding box, not the contour itself, so the area is
            // width times height.
            val aspectRatio = contourRect.width / contourRect.height.toFloat()
            val contourArea = contourRect.width * contourRect.height.toFloat()

            // Calculate fill ratio
            val subMat = subImage.submat(contourRect)
            val nonZeroCount = Core.countNonZero(subMat)
            val totalPixels = contourArea
            // The fill ratio is the share of nonzero pixels in the thresholded box. An outlined
            // square with an empty interior keeps this below 0.25.
            val fillRatio = nonZeroCount / totalPixels

            // Check for square-like shape and empty fill
            if (aspectRatio in 0.8..1.2 && fillRatio < 0.25 ) {
                // Among the square, mostly empty candidates, only the largest bounding box is
                // kept.
                if (contourArea > largestEmptyAnchorArea) {
                    largestEmptyAnchorArea = contourArea
                    bestAnchorContour = contour
                }
            }
        }

        // Return the center of the largest anchor, pushed outward by a fixed offset
        val offsetVal = 30.0
        val rawAnchor = bestAnchorContour?.let {
            val contourRect = Imgproc.boundingRect(it)
            // The box centre is converted from sub-image coordinates back to full-image
            // coordinates by adding the ROI origin.
            Point(
                rect.x + contourRect.x + contourRect.width / 2.0,
                rect.y + contourRect.y + contourRect.height / 2.0
            )
        }
        var finalAnchor = rawAnchor
        if (rawAnchor != null) {
            // Each anchor is pushed 30 px diagonally away from the sheet centre. The final crop
            // therefore includes a margin around the marker centres.
            finalAnchor = when (cornerPosition) {
                // Top-left
                0 -> Point(rawAnchor.x - offsetVal, rawAnchor.y - offsetVal)
                // Top-right
                1 -> Point(rawAnchor.x + offsetVal, rawAnchor.y - offsetVal)
                // Bottom-right
                2 -> Point(rawAnchor.x + offsetVal, rawAnchor.y + offsetVal)
                // Bottom-left
                3 -> Point(rawAnchor.x - offsetVal, rawAnchor.y + offsetVal)
                // Default => no offset
                else -> rawAnchor
            }
        }
        return finalAnchor
    }

    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        val srcPoints = MatOfPoint2f(
            anchors[0],
            anchors[1],
            anchors[2],
            anchors[3]
        )

        // Calculate width and height of the cropped image
        val (topLeft, topRight, bottomRight, bottomLeft) = anchors
        // Taking the longer of the two opposite edges keeps full resolution when perspective
        // shortens one side.
        val width = maxOf(
            sqrt(
                (topRight.x - topLeft.x).pow(2.0) + (topRight.y - topLeft.y).pow(2.0)
            ),
            sqrt(
                (bottomRight.x - bottomLeft.x).pow(2.0) + (bottomRight.y - bottomLeft.y).pow(2.0)
            )
        ).toInt()
        val height = maxOf(
            sqrt(
                (bottomLeft.x - topLeft.x).pow(2.0) + (bottomLeft.y - topLeft.y).pow(2.0)
            ),
            sqrt(
                (bottomRight.x - topRight.x).pow(2.0) + (bottomRight.y - topRight.y).pow(2.0)
            )
        ).toInt()

        // The destination corners use size minus one, so the warped corners land on the last pixel
        // index of an output exactly width by height.
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0), // Top-left
            Point(width - 1.0, 0.0), // Top-right
            Point(
                width - 1.0,
                height - 1.0
            ), // Bottom-right
            Point(0.0, height - 1.0) // Bottom-left
        )

        // Compute the perspective transform
        val transformMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)

        // Apply the perspective warp
        val croppedImage = Mat(height, width, image.type())
        Imgproc.warpPerspective(image, croppedImage, transformMatrix, Size(width.toDouble(), height.toDouble()))
        transformMatrix.release()

        return croppedImage
    }

}
