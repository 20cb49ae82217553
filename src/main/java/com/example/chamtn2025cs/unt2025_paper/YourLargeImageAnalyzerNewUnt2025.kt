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
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Camera analyzer that crops each frame to a 7:10 region, finds four corner markers and passes the
 * perspective-corrected sheet to onMatAvailable.
 */
class YourLargeImageAnalyzerNewUnt2025 (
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
        // Fills fullBitmap in place, so it must be sized to the camera image before this call.
        yuvToRgbConverterNew.yuvToRgb(image, fullBitmap)

        // Every frame is forced to 1440x1080 whatever the sensor aspect, so marker box sizes below
        // stay in the same pixel range.
        val fixedWidth = 1440 // Specify your desired width
        val fixedHeight = 1080

        // Scale the bitmap to the fixed dimensions
        val scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, fixedWidth, fixedHeight, true)

        // Rotate image
        val rotatedBitmap = rotateImage(scaledBitmap, imageProxy.imageInfo.rotationDegrees.toFloat())
        // Crop based on view finder

        val croppedBitmap = cropBitmapToViewFinder(rotatedBitmap, viewFinder)
        // Box positions are computed from this cropped size, not from the view size.
        val overlaySize = Size(croppedBitmap.width.toDouble(), croppedBitmap.height.toDouble())
        // Chuyển đổi Bitmap sang Mat
        val matCropped = detectFourCornerInOverlay(overlaySize, croppedBitmap)

        // Kiểm tra xem matCropped có khác null không trước khi gọi onMatAvailable
        if (matCropped != null) {
            // Called only when all four markers were found; frames without them are dropped
            // silently.
            onMatAvailable(matCropped) // Send the Mat through the callback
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

        // A mismatch is only logged; cropping still uses the fixed 0.7 ratio.
        if (abs(targetAspectRatio - currentViewRatio) > tolerance) {
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 7:10. Check layout or rendering.")
        }

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()

        // After a 90 degree rotation the 1080x1440 bitmap has ratio 0.75 > 0.7, so width is cut to
        // 1440 * 0.7 = 1008.
        val (cropWidth, cropHeight) = if (bitmapRatio > targetAspectRatio) {
            // Image is wider than the ViewFinder, crop width
            val height = bitmapHeight
            val width = (height * targetAspectRatio).toInt()
            width to height
        } else {
            // Image is taller than the ViewFinder, crop height
            val width = bitmapWidth
            // Without rotation, 1440x1080 has ratio 1.33 and also takes the first branch: 1080 *
            // 0.7 = 756 wide.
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
        // For a 1008x1440 crop this gives 201 px boxes.
        val rectSize = (overlayHeight * scale).toInt() // 14% of the overlay height

        // With 1008 wide and 201 box, sizeEdge is 807, so the left box starts at x 0 and the right
        // at x 807.
        val sizeEdge = overlayWidth - rectSize // Horizontal distance between left and right boxes

        // Top of the bottom row of boxes
        val bottomY = ((overlayHeight - rectSize) / sizeEdge * sizeEdge).toInt()

        // Calculate positions for the rectangles
        val rectTL = Rect(((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2)).toInt(), (0f).toInt(), rectSize, rectSize)
        // Right boxes end exactly at the image's right edge, since their left is overlayWidth -
        // rectSize.
        val rectTR = Rect((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2 + sizeEdge).toInt(), (0f).toInt(), rectSize, rectSize)
        val rectBR = Rect((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2 + sizeEdge).toInt(), bottomY, rectSize, rectSize)
        val rectBL = Rect((overlayWidth / 2 - sizeEdge / 2 - rectSize / 2).toInt(), bottomY, rectSize, rectSize)

        val rectangles = arrayListOf(rectTL, rectTR, rectBR, rectBL)
        val detectedAnchors = mutableListOf<Point>()

        for ((index, r) in rectangles.withIndex()) {
            // Extract the sub-image for the current rectangle
            val subImage = inputImage.submat(r)
            // Contours are searched in this thresholded copy, while inputImage stays the source
            // for the final warp.
            val threshSubImage = GradeUtilsUnt2025.createThreshBlack(subImage)

            // Find anchor point in the sub-image
            val anchor = findAnchorInSubImage(threshSubImage, r, index)
            threshSubImage.release()
            subImage.release()

            if (anchor != null) {
                detectedAnchors.add(anchor)
            }
        }
        // Result is not kept; the call only converts for its own use.
        GradeUtilsUnt2025.matToBitmap(inputImage)
        // If all four anchors are detected, crop image based on anchors
        if (detectedAnchors.size == 4) {
            val croppedImage = cropImageBasedOnAnchors(inputImage, detectedAnchors)
            inputImage.release()
            GradeUtilsUnt2025.matToBitmap(croppedImage)
            return croppedImage
        }
        inputImage.release()
        return null
    }
    /**
     * Returns the marker center pushed 60 px outward toward its corner, in full-image coordinates,
     * or null if no contour passes.
     */
    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, cornerPosition: Int): Point? {
        val hierarchy = Mat()
        val contours: MutableList<MatOfPoint> = ArrayList()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        var anchor: Point? = null
        val rectWidth = rect.width
        val rectHeight = rect.height
        for (contour in contours) {
            val r = Imgproc.boundingRect(contour)
            val aspectRatio = r.width.toFloat() / r.height
            val area = r.width.toFloat() * r.height
            // Fraction of set pixels in the bounding box; under 0.25 keeps hollow squares and
            // rejects filled blobs.
            val extent = Core.countNonZero(subImage.submat(r)).toFloat() / area

            // Every passing contour overwrites anchor, so the last one in findContours order wins.
            if (aspectRatio in 0.8..1.2 && extent < 0.25) {
                    // Tìm trung tâm của contour
                val center = Point(
                    r.x + r.width / 2.0,
                    r.y + r.height / 2.0
                )

                // Dịch chuyển trung tâm của contour về góc model vẽ
                anchor = when (cornerPosition) {
                    0 -> Point(center.x - 60, center.y - 60)   // TL
                    1 -> Point(center.x + 60, center.y - 60)   // TR
                    2 -> Point(center.x + 60, center.y + 60)   // BR
                    3 -> Point(center.x - 60, center.y + 60)   // BL
                    else -> anchor
                }

                Imgproc.rectangle(
                    subImage,
                    Point(r.x.toDouble(), r.y.toDouble()),
                    Point((r.x + r.width).toDouble(), (r.y + r.height).toDouble()),
                    Scalar(0.0, 255.0, 0.0), 1
                )

                GradeUtilsUnt2025.matToBitmap(subImage)
                print("tim thay")
            }
        }

        if (anchor != null) {
            // Converts from sub-image to full-image coordinates; the 60 px shift may put the point
            // outside the box.
            anchor.x += rect.x
            anchor.y += rect.y
        }
        return anchor
    }

    /**
     * Anchors must be TL, TR, BR, BL; the output size is the longer of each pair of opposite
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
        // getPerspectiveTransform needs the four points not collinear; warpPerspective writes into
        // this buffer.
        val warpedMat = Mat(targetHeight, targetWidth, image.type())
        Imgproc.warpPerspective(image, warpedMat, perspectiveMatrix, Size(targetWidth.toDouble(), targetHeight.toDouble()))

        perspectiveMatrix.release()
        return warpedMat
    }


}
