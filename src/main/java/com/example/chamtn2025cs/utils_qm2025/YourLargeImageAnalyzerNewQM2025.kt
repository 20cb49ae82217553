package com.example.chamtn2025cs.utils_qm2025

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.example.chamtn2025cs.utils.YuvToRgbConverterNew

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * CameraX analyzer that turns each frame into a 7:10 crop, looks for four dark square anchors near
 * its corners and, when all four are found, passes the perspective-corrected sheet to
 * onMatAvailable.
 */
class YourLargeImageAnalyzerNewQM2025(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val viewFinder: View,
    private val onMatAvailable: (Mat) -> Unit,
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        // Returning here still runs imageProxy.close() in the finally block below, so a frame
        // with no image is released.
        try {
        val mediaImage = imageProxy.image ?: return
        val bitmap = Bitmap.createBitmap(
            mediaImage.width,
            mediaImage.height,
            Bitmap.Config.ARGB_8888
        )
        yuvToRgbConverterNew.yuvToRgb(mediaImage, bitmap)

        // Scaling to a fixed 1440x1080 before rotation means corner offsets and the 30-pixel
        // anchor shift act on a known pixel scale regardless of camera resolution.
        val resizedBitmap =
            Bitmap.createScaledBitmap(bitmap, 1440, 1080, true) // Kích thước cố định 1440x1080

        val rotateBitmap =
            rotateImage(resizedBitmap, imageProxy.imageInfo.rotationDegrees.toFloat())

        // Cropping happens after rotation so the 7:10 portrait ratio is applied to the upright
        // image.
        val resizedCropBitmap = cropBitmapToViewFinder(rotateBitmap, viewFinder)

        val fixedSize = Size(resizedCropBitmap.width.toDouble(), resizedCropBitmap.height.toDouble())

        val anchorPoints = detectFourCornerInOverlay(fixedSize, resizedCropBitmap)

        if (anchorPoints != null) {
            onMatAvailable(anchorPoints)
        }

        // Close is reached only after all processing, so the analyzer holds the frame for the
        // whole detection.
        } finally {
            imageProxy.close()
        }
    }

    // Xoay Bitmap theo góc cho trước
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With filter true the rotated bitmap is smoothed; for 90 or 270 degrees width and height
        // swap, e.g. 1440x1080 becomes 1080x1440.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    // Cắt ảnh Bitmap theo tỉ lệ 7:10 như ViewFinder
    private fun cropBitmapToViewFinder(bitmap: Bitmap, viewFinder: View): Bitmap {
        // Tỉ lệ mong muốn (Bề rộng / Chiều cao)
        val targetRatio = 0.7f // 7:10 => 0.7

        // Kiểm tra nhanh tỉ lệ thực tế của viewFinder (giữ lại nếu cần debug)
        val actualRatio = viewFinder.width.toFloat() / viewFinder.height
        // Only a warning; the crop below always uses 0.7, not the measured view ratio.
        if (abs(targetRatio - actualRatio) > 0.01) {
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 7:10. Check layout or rendering.")
        }

        // Kích thước bitmap
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        // Tính toán khung cắt
        val cropWidth: Int
        val cropHeight: Int

        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight

        // Example: 1080x1440 has ratio 0.75 > 0.7, so cropHeight = 1440 and cropWidth = 1008,
        // offset x = 36.
        if (bitmapRatio > targetRatio) {
            // Ảnh quá rộng => Cắt chiều rộng
            cropHeight = bitmapHeight
            cropWidth = (bitmapHeight * targetRatio).toInt()
        } else {
            // Ảnh quá cao => Cắt chiều cao
            cropWidth = bitmapWidth
            cropHeight = (bitmapWidth / targetRatio).toInt()
        }

        // Tính toạ độ cắt (giữ ảnh ở trung tâm)
        val xOffset = ((bitmapWidth - cropWidth) / 2).coerceAtLeast(0)
        val yOffset = ((bitmapHeight - cropHeight) / 2).coerceAtLeast(0)

        // Cắt bitmap
        return Bitmap.createBitmap(bitmap, xOffset, yOffset, cropWidth, cropHeight)
    }

    // Hàm xác định 4 điểm của 4 góc viền ngoài cùng
    private fun detectFourCornerInOverlay(size: Size, mainImage: Bitmap): Mat? {
        val mainMat = Mat()
        Utils.bitmapToMat(mainImage, mainMat)

        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // Each search square is 14% of the crop height, e.g. 1440 gives 201 pixels.
        val squareSize = (height * 0.14f).toInt()

        // Vùng bên trái nằm sát mép trái ảnh
        val topX = (width / 2 - (width - squareSize) / 2 - squareSize / 2).toInt()
        val topY = 0

        val rightX = (width - squareSize).toInt()

        // Tỉ lệ cần giữ = cạnh dọc của viewfinder (cao) / cạnh ngang của viewfinder (rộng)
        val heightViewfinder = height - squareSize
        val widthViewfinder = width - squareSize
        val shrinkRatio = heightViewfinder / widthViewfinder

        // Giữ nguyên shrinkRatio, không giới hạn lại bằng aspect ratio
        val rightY = topY + (widthViewfinder * shrinkRatio).toInt()

        val topRegion = Rect(topX, topY, squareSize, squareSize)
        val topRightRegion = Rect(rightX, topY, squareSize, squareSize)
        val bottomRightRegion = Rect(rightX, rightY, squareSize, squareSize)
        val bottomLeftRegion = Rect(topX, rightY, squareSize, squareSize)

        // Region order is top-left, top-right, bottom-right, bottom-left; findAnchorInSubImage
        // uses this index to choose the offset direction.
        val regions = listOf(topRegion, topRightRegion, bottomRightRegion, bottomLeftRegion)
        val foundAnchors = mutableListOf<Point>()

        regions.forEachIndexed { i, region ->
            val subImage = mainMat.submat(region)
            val threshImageAnchor = GradeUtils2025.createThreshBlack(subImage)
            val result = findAnchorInSubImage(threshImageAnchor, region, i)
            threshImageAnchor.release()
            subImage.release()
            if (result != null) {
                foundAnchors.add(result)
            }
        }
        GradeUtils2025.matToBitmap(mainMat)
        println("Dung")
        // A warp is attempted only when every corner yielded an anchor, so foundAnchors keeps the
        // region order needed by cropImageBasedOnAnchors.
        if (foundAnchors.size == 4) {
            val croppedImgNew = cropImageBasedOnAnchors(mainMat,foundAnchors)
            mainMat.release()
            GradeUtils2025.matToBitmap(croppedImgNew)
            return croppedImgNew
        }
        mainMat.release()
        return null
    }

    // Tìm điểm tọa độ của góc. Tìm vùng có blob lớn nhất, đen nhất và vuông nhất (Ảnh đen trắng)
    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, cornerPosition: Int): Point? {
        // Find contours in the thresholded image
        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        var maxValidBlobArea = 0.0
        var centeredAnchor: Point? = null

        for (contour in contours) {
            val boundingRect = Imgproc.boundingRect(contour)
            val boundingRectArea = boundingRect.width * boundingRect.height
            val blockMat = subImage.submat(boundingRect)
            val whiteBlockCount = Core.countNonZero(blockMat)
            blockMat.release()
            // Width/height ratio between 0.8 and 1.2 counts as square.
            val isSquare: Boolean = (boundingRect.width.toFloat() / boundingRect.height).toDouble() in 0.8..1.2
            // Fewer than 25% white pixels in the bounding box counts as a filled dark blob.
            val mostlyBlack = whiteBlockCount.toFloat() / boundingRectArea < 0.25

            if (isSquare && mostlyBlack && boundingRectArea > maxValidBlobArea) {
                var centeredBlob =
                    (Point(boundingRect.x + boundingRect.width / 2.0, boundingRect.y + boundingRect.height / 2.0))
                // The centre is pushed 30 pixels outward toward its image corner, so the warp
                // keeps a margin beyond the anchor centres.
                when (cornerPosition) {
                    // Top left
                    0 -> centeredAnchor =
                        (Point(centeredBlob.x - 30.0, centeredBlob.y - 30.0))
                    // Top right
                    1 -> centeredAnchor =
                        (Point(centeredBlob.x + 30.0, centeredBlob.y - 30.0))
                    // Bottom right
                    2 -> centeredAnchor =
                        (Point(centeredBlob.x + 30.0, centeredBlob.y + 30.0))
                    // Bottom left
                    3 -> centeredAnchor = (Point(centeredBlob.x - 30.0, centeredBlob.y + 30.0))
                    else -> centeredAnchor = centeredBlob
                }
                maxValidBlobArea = boundingRectArea.toDouble()
            }
        }

        hierarchy.release()
        contours.forEach { it.release() }

        // Adds the region offset to convert the point to full-image coordinates; null if no
        // contour passed.
        return centeredAnchor?.apply {
            x += rect.x; y += rect.y
        } // and ROI coordinates to the original image frame of reference.
    }

    // Cắt ảnh gốc theo 4 anchor points
    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        // Ensure anchors are in a known order, e.g., top-left, top-right, bottom-right, bottom-left.
        // The order needs to match the order of destPoints below.
        val srcPoints = MatOfPoint2f(anchors[0], anchors[1], anchors[2], anchors[3])

        // Calcuate the width and height of the warped image based on the length of your destPoints.
        val w = sqrt(
            (anchors[1].x - anchors[0].x).pow(2.0) + (anchors[1].y - anchors[0].y).pow(
                2.0
            )
        ).toInt()
        val w2 = sqrt(
            (anchors[2].x - anchors[3].x).pow(2.0) + (anchors[2].y - anchors[3].y).pow(
                2.0
            )
        ).toInt()
        // Taking the longer of opposite edges avoids shrinking the sheet when it is seen at an
        // angle.
        val warpedWidth = max(w, w2)
        val h = sqrt(
            (anchors[3].x - anchors[0].x).pow(2.0) + (anchors[3].y - anchors[0].y).pow(
                2.0
            )
        ).toInt()
        val h2 = sqrt(
            (anchors[2].x - anchors[1].x).pow(2.0) + (anchors[2].y - anchors[1].y).pow(
                2.0
            )
        ).toInt()
        val warpedHeight = max(h, h2)

        // Corners of the destination rectangle, in the same order as the anchors.
        val destPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(warpedWidth.toDouble() - 1.0, 0.0),
            Point(warpedWidth.toDouble() - 1.0, warpedHeight.toDouble() - 1.0),
            Point(0.0, warpedHeight.toDouble() - 1.0)
        )

        // Take the perspective transformation matrix to bring the image into a rectangle using the 4 anchor points.
        val perspectiveTransform = Imgproc.getPerspectiveTransform(srcPoints, destPoints)

        // Use the calculated matrix to warp the input image. The output image will be of size (warpedWidth, warpedHeight).
        val warpedImage = Mat(warpedHeight, warpedWidth, image.type())
        Imgproc.warpPerspective(
            image,
            warpedImage,
            perspectiveTransform,
            Size(warpedWidth.toDouble(), warpedHeight.toDouble())
        )

        // Release the transformation matrix resource to avoid memory leaks.
        perspectiveTransform.release()

        return warpedImage
    }
}
