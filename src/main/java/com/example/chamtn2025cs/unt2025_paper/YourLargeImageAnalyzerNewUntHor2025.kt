package com.example.chamtn2025cs.unt2025_paper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.example.chamtn2025cs.utils.YuvToRgbConverterNew
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Horizontal-sheet analyzer: same crop and marker search, but the bottom boxes sit lower and the
 * result is turned 90 degrees counterclockwise before delivery.
 */
class YourLargeImageAnalyzerNewUntHor2025 (
    private val context: Context,
    private val canvasWidth: Int,  //Kich thuoc anh
    private val canvasHeight: Int,
    private val viewFinder: View,
    private val onMatAvailable: (Mat) -> Unit // Callback to send the Mat to fragment
):ImageAnalysis.Analyzer {
    private val yuvToRgbConverterNew: YuvToRgbConverterNew = YuvToRgbConverterNew(context)
    override fun analyze(imageProxy: ImageProxy) {
        // Chuyển đổi ImageProxy sang Bitmap
        val image = imageProxy.image ?: run { imageProxy.close(); return }

        // Set up the RGB bitmap for conversion from YUV to RGB
        val fullBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(image, fullBitmap)

        val fixedWidth = 1440 // Specify your desired width
        val fixedHeight = 1080

        // Scale the bitmap to the fixed dimensions
        val scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, fixedWidth, fixedHeight, true)

        // Rotate image
        val rotatedBitmap = rotateImage(scaledBitmap, imageProxy.imageInfo.rotationDegrees.toFloat())
        // Crop based on view finder
        val croppedBitmap = cropBitmapToViewFinder(rotatedBitmap, viewFinder)
        val overlaySize = Size(croppedBitmap.width.toDouble(), croppedBitmap.height.toDouble())
        // Chuyển đổi Bitmap sang Mat
        val matCropped = detectFourCornerInOverlay(overlaySize, croppedBitmap)

        // Kiểm tra xem matCropped có khác null không trước khi gọi onMatAvailable
        if (matCropped != null) {
            // The sheet is delivered rotated so its long side is horizontal.
            val matRotated = rotateImageCounterClockwise90(matCropped)
            matCropped.release()
            GradeUtilsUnt2025.matToBitmap(matRotated)
            onMatAvailable(matRotated)
        }
        // Đóng ImageProxy để nhận khung hình tiếp theo
        imageProxy.close()
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Rotate the image without flipping
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun cropBitmapToViewFinder(bitmap: Bitmap, viewFinder: View): Bitmap {
        // Define the target aspect ratio (7:10)
        val targetAspectRatio = 0.7f
        val tolerance = 0.01

        val viewWidth = viewFinder.width
        val viewHeight = viewFinder.height
        val currentViewRatio = viewWidth.toFloat() / viewHeight.toFloat()

        if (abs(targetAspectRatio - currentViewRatio) > tolerance) {
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 7:10. Check layout or rendering.")
        }

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()

        val (cropWidth, cropHeight) = if (bitmapRatio > targetAspectRatio) {
            // Image is wider than the ViewFinder, crop width
            val height = bitmapHeight
            val width = (height * targetAspectRatio).toInt()
            width to height
        } else {
            // Image is taller than the ViewFinder, crop height
            val width = bitmapWidth
            val height = (width / targetAspectRatio).toInt()
            width to height
        }

        // Crop centered
        return Bitmap.createBitmap(
            bitmap,
            ((bitmapWidth - cropWidth) / 2).coerceAtLeast(0),
            ((bitmapHeight - cropHeight) / 2).coerceAtLeast(0),
            cropWidth,
            cropHeight
        )
    }

    private fun detectFourCornerInOverlay(overlaySize: Size, bitmap: Bitmap): Mat? {
        // Chuyển đổi Bitmap sang Mat
        val inputImage = Mat()
        Utils.bitmapToMat(bitmap, inputImage) // Sử dụng Utils để chuyển đổi sang Mat
        val overlayWidth = overlaySize.width.toFloat()
        val overlayHeight = overlaySize.height.toFloat()

        // Scale rectangle sizes and positions relative to the overlay size
        val scale = 0.14f // Original size ratio (49 / 350)
        val rectSize = (overlayHeight * scale).toInt() // 14% of the overlay height

        // With a 1008x1440 crop, rectSize 201 and sizeEdge 807.
        val sizeEdge = overlayWidth - rectSize // Horizontal distance between left and right boxes

        // Calculate positions for the rectangles; the bottom row sits at about sizeEdge / 0.7
        val rectTL = Rect(((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2)).toInt(), 0, rectSize, rectSize)
        val rectTR = Rect(((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2 + sizeEdge)).toInt(), 0, rectSize, rectSize)
        // 1.4285715 is 1 / 0.7, so the bottom row starts at 807 / 0.7 = 1152, and with 201 px
        // boxes ends at 1353 inside 1440 height.
        val rectBR = Rect(((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2 + sizeEdge)).toInt(), (1.4285715f * sizeEdge).toInt(), rectSize, rectSize)
        val rectBL = Rect(((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2)).toInt(), (1.4285715f * sizeEdge).toInt(), rectSize, rectSize)

        val rectangles = arrayListOf(rectTL, rectTR, rectBR, rectBL)
        val detectedAnchors = mutableListOf<Point>()

        for ((index, r) in rectangles.withIndex()) {
            // Extract the sub-image for the current rectangle
            val subImage = inputImage.submat(r)

            val threshSubImage = GradeUtilsUnt2025.createThreshBlack(subImage)

            // Find anchor point in the sub-image
            val anchor = findAnchorInSubImage(threshSubImage, r, index)
            threshSubImage.release()
            subImage.release()

            if (anchor != null) {
                detectedAnchors.add(anchor)
            }
        }
        // Output is discarded; this only converts for its own use.
        GradeUtilsUntHor2025.matToBitmap(inputImage)
        // If all four anchors are detected, crop image based on anchors
        println("Dung")
        // All four corners are needed; a missing one skips the whole frame.
        if (detectedAnchors.size == 4) {
            val croppedImage = cropImageBasedOnAnchors(inputImage, detectedAnchors)
            inputImage.release()
            GradeUtilsUntHor2025.matToBitmap(croppedImage)
            return croppedImage
        }
        inputImage.release()
        return null
    }
    /**
     * Picks the largest hollow, roughly square contour and returns its center shifted 30 px toward
     * its corner, in full-image coordinates.
     */
    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, cornerPosition: Int): Point? {
        val hierarchy = Mat()
        val contours: MutableList<MatOfPoint> = ArrayList()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
        var maxArea = -1f
        var bestRect: Rect? = null
        for (contour in contours) {
            val r = Imgproc.boundingRect(contour)
            val aspectRatio = r.width.toFloat() / r.height
            val area = r.width.toFloat() * r.height
            val extent = Core.countNonZero(subImage.submat(r)).toFloat() / area

            // Check if the contour matches square-like characteristics
            if (aspectRatio in 0.8..1.2 && extent < 0.25) {
                // Keeping the largest area makes the choice independent of contour order, unlike
                // taking the last match.
                if (area > maxArea) {
                    maxArea = area
                    bestRect = r
                }
            }
        }
        if (bestRect == null) {
            return null
        }
        val center = Point(
            bestRect.x + bestRect.width / 2.0,
            bestRect.y + bestRect.height / 2.0
        )

        // Shift center based on corner position to get anchor point exactly
        val anchor = when (cornerPosition) {
            // Shift is 30 px here, half the vertical analyzer's 60 px.
            0 -> Point(center.x - 30, center.y - 30)   // TL
            1 -> Point(center.x + 30, center.y - 30)   // TR
            2 -> Point(center.x + 30, center.y + 30)   // BR
            3 -> Point(center.x - 30, center.y + 30)   // BL
            else -> center
        }
        anchor.x += rect.x
        anchor.y += rect.y
        return anchor
    }

    /**
     * Anchors are TL, TR, BR, BL; output width and height take the longer of each pair of opposite
     * edges.
     */
    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        val sourcePoints = MatOfPoint2f(anchors[0], anchors[1], anchors[2], anchors[3])

        val targetWidth = maxOf(
            sqrt((anchors[1].x - anchors[0].x).pow(2) + (anchors[1].y - anchors[0].y).pow(2)),
            sqrt((anchors[2].x - anchors[3].x).pow(2) + (anchors[2].y - anchors[3].y).pow(2))
        ).toInt()

        val targetHeight = maxOf(
            sqrt((anchors[3].x - anchors[0].x).pow(2) + (anchors[3].y - anchors[0].y).pow(2)),
            sqrt((anchors[2].x - anchors[1].x).pow(2) + (anchors[2].y - anchors[1].y).pow(2))
        ).toInt()

        val destinationPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(targetWidth - 1.0, 0.0),
            Point(targetWidth - 1.0, targetHeight - 1.0),
            Point(0.0, targetHeight - 1.0)
        )
        val perspectiveMatrix = Imgproc.getPerspectiveTransform(sourcePoints, destinationPoints)
        val warpedMat = Mat(targetHeight, targetWidth, image.type())
        Imgproc.warpPerspective(image, warpedMat, perspectiveMatrix, Size(targetWidth.toDouble(), targetHeight.toDouble()))
        perspectiveMatrix.release()
        return warpedMat
    }

    /**
     * Returns a new Mat with width and height swapped; src is left unchanged.
     */
    private fun rotateImageCounterClockwise90(src: Mat): Mat {
        val dst = Mat()
        Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE)
        return dst
    }
}
