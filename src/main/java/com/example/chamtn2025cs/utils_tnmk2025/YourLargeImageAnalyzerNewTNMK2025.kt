package com.example.chamtn2025cs.utils_tnmk2025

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

import kotlin.math.pow
import kotlin.math.sqrt

class YourLargeImageAnalyzerNewTNMK2025(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val viewFinder: View,
    private val onMatAvailable: (Mat) -> Unit
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        try {
        val mediaImage = imageProxy.image ?: return

        val bitmap = Bitmap.createBitmap(mediaImage.width, mediaImage.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(mediaImage, bitmap)

        // The frame is forced to 1440x1080 whatever the sensor aspect ratio, so the later crop
        // sizes and the 60 px shift work at a known scale.
        val bitmapScaled = Bitmap.createScaledBitmap(bitmap, 1440, 1080, true)

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees.toFloat()
        // With a 90 or 270 degree rotation the bitmap becomes 1080x1440.
        val reportBitmap = rotateImage(bitmapScaled, rotationDegrees)
        val reportBitmapScaled = cropBitmapToViewFinder(reportBitmap, viewFinder)

        val reportMat = detectFourCornerInOverlay(Size(reportBitmapScaled.width.toDouble(), reportBitmapScaled.height.toDouble()), reportBitmapScaled)

        // The callback receives the warped Mat, and it is not released here.
        reportMat?.let { msMat -> onMatAvailable(msMat) }
        } finally {
            // The frame is closed on every path, including the early return when there is no
            // image. Without this, CameraX does not deliver further frames.
            imageProxy.close()
        }
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun cropBitmapToViewFinder(bitmap: Bitmap, viewFinder: View): Bitmap {
        val viewRatio = viewFinder.width.toFloat() / viewFinder.height
        val targetRatio = 0.75f

        // A mismatch is only logged. The crop always uses 0.75, whatever the view's size.
        if (Math.abs(targetRatio - viewRatio) > 0.01) {
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 7:10. Check layout or rendering.")
        }

        val width = bitmap.width
        val height = bitmap.height
        val ratio = width.toFloat() / height.toFloat()

        // The crop keeps the centre at width:height 0.75. For 1080x1440 (ratio 0.75) nothing is
        // cut. For an unrotated 1440x1080 frame the width becomes 810 with an offset of 315.
        val (cropWidth, cropHeight) = if (ratio > targetRatio) {
            val newWidth = (height * targetRatio).toInt()
            newWidth to height
        } else {
            val newHeight = (width / targetRatio).toInt()
            width to newHeight
        }

        val xOffset = ((width - cropWidth) / 2).coerceAtLeast(0)
        val yOffset = ((height - cropHeight) / 2).coerceAtLeast(0)

        return Bitmap.createBitmap(bitmap, xOffset, yOffset, cropWidth, cropHeight)
    }

    private fun detectFourCornerInOverlay(minSize: Size, overlayBitmap: Bitmap): Mat? {
        val overlayMat = Mat()

        Utils.bitmapToMat(overlayBitmap, overlayMat)

        // Xác định kích thước (rộng và cao) của overlay
        val widthOverlay = minSize.width.toFloat()
        val heightOverlay = minSize.height.toFloat()

        // Tính toán kích thước của vùng chữ nhật ở giữa
        val sizeArea =
            (0.14f * heightOverlay).toInt() // Vùng chữ nhật giữa chiếm 14% chiều cao của overlay

        // Tính toán các tọa độ của các vùng con
        val subImageWidth = widthOverlay - sizeArea

        // The four squares hug the frame corners. For a 1080x1440 frame, sizeArea is 201 and
        // subImageWidth is 879, so the left squares start at x 0 and the right ones at x 879
        // (width minus sizeArea). The bottom ones start at about y 1239 (height minus sizeArea).
        val subImage1Left = (widthOverlay / 2 - subImageWidth / 2 - sizeArea / 2).toInt()
        val subImage1Top = (0f).toInt()
        val subImage2Left =
            (widthOverlay / 2 - subImageWidth / 2 + subImageWidth - sizeArea / 2).toInt()
        val subImage2Top = (0f).toInt()
        val subImage3Left =
            (widthOverlay / 2 - subImageWidth / 2 + subImageWidth - sizeArea / 2).toInt()
        val subImage3Top = (0f + (heightOverlay - sizeArea) / subImageWidth * subImageWidth).toInt()
        val subImage4Left =
            (widthOverlay / 2 - subImageWidth / 2 - sizeArea / 2).toInt()
        val subImage4Top = (0f + (heightOverlay - sizeArea) / subImageWidth * subImageWidth).toInt()

        // Tạo danh sách chứa các vùng con
        val subImagesRects = listOf(
            Rect(subImage1Left, subImage1Top, sizeArea, sizeArea), // Vùng 1 ở trên góc trái
            Rect(subImage2Left, subImage2Top, sizeArea, sizeArea), // Vùng 2 ở trên bên phải
            Rect(subImage3Left, subImage3Top, sizeArea, sizeArea), // Vùng 3 ở dưới bên phải
            Rect(subImage4Left, subImage4Top, sizeArea, sizeArea)  // Vùng 4 ở dưới bên trái
        )

        // Tìm anchor trong mỗi vùng con
        val anchors = mutableListOf<Point?>()

        subImagesRects.forEachIndexed { index, subImage ->

            val subMat = overlayMat.submat(subImage)

            val threshMat = GradeUtilsTNMK2025.createThreshBlack(subMat)

            val anchor = findAnchorInSubImage(threshMat, subImage, index)

            if (anchor != null) {
                anchors.add(anchor)
            }
            // subMat is a view into overlayMat, so releasing it leaves the overlay data in place.
            threshMat.release()
            subMat.release()
        }

        GradeUtilsTNMK2025.matToBitmap(overlayMat)

        println("Dung")

        // Only non-null anchors are added, so a size of 4 means every corner was found. The list
        // order is then top-left, top-right, bottom-right, bottom-left, which
        // cropImageBasedOnAnchors relies on.
        if (anchors.size == 4) {

            // Cắt ảnh dựa trên tọa độ của các anchors tìm được
            val croppedMat = cropImageBasedOnAnchors(
                overlayMat,
                anchors.filterNotNull()
            )

            GradeUtilsTNMK2025.matToBitmap(croppedMat)
            overlayMat.release()

            return croppedMat
        }
        else {
            overlayMat.release()
            return null
        }
    }

    private fun findAnchorInSubImage(subImage: Mat, subImagesRects: Rect, index: Int): Point? {
        val hierarchy = Mat()
        val contours = mutableListOf<MatOfPoint>()

        Imgproc.findContours(
            subImage,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        val subImagesWidth = subImagesRects.width // chiều rộng vùng con của overlay
        val subImagesHeight = subImagesRects.height // chiều cao vùng con của overlay

        var anchor: Point? = null

        // Duyệt qua các contour và tìm anchor
        for (contour in contours) {
            val rect = Imgproc.boundingRect(contour)
            // boundingRect of a contour has a width and height of at least 1, so this division and
            // blackRatio never divide by zero.
            val ratio = rect.width.toFloat() / rect.height.toFloat()

            val area = rect.width.toFloat() * rect.height.toFloat()  // Diện tích vùng chữ nhật bao
            // Cắt vùng bao quanh contour từ ảnh nhị phân
            val croppedRoi = subImage.submat(rect)
            // Tính số pixel đen trong vùng chữ nhật bao quanh (tính pixel trắng sau khi đảo ngược)
            val blackPixelCount = Core.countNonZero(croppedRoi).toFloat()
            croppedRoi.release()


            // Tính tỷ lệ đen trong vùng bao quanh
            val blackRatio = blackPixelCount / area

            // A contour counts as an anchor when its bounding box is near-square and under 25% of
            // the box pixels are nonzero. When several contours match, the last one overwrites the
            // earlier ones.
            if (ratio in 0.8..1.2 && blackRatio < 0.25) {  // Tỷ lệ của anchor

                val centerX = rect.x + rect.width / 2.0
                val centerY = rect.y + rect.height / 2.0

                // Each anchor is pushed 60 px outward, toward its own corner, so the crop keeps a
                // margin around the markers. The shifted point can fall outside the frame.
                val shiftX = 60.0
                val shiftY = 60.0

                // Xử lý vị trí anchor theo từng góc trong overlay
                when (index) {
                    0 -> { // Anchor cho góc trên cùng bên trái (1)
                        val anchorX = centerX - shiftX
                        val anchorY = centerY - shiftY

                        anchor = Point(anchorX, anchorY)
                    }

                    1 -> { // Anchor cho góc trên cùng bên phải (2)
                        val anchorX = centerX + shiftX
                        val anchorY = centerY - shiftY

                        anchor = Point(anchorX, anchorY)
                    }

                    2 -> { // Anchor cho góc dưới cùng bên phải (3)
                        val anchorX = centerX + shiftX
                        val anchorY = centerY + shiftY

                        anchor = Point(anchorX, anchorY)
                    }

                    3 -> { // Anchor cho góc dưới cùng bên trái (4)
                        val anchorX = centerX - shiftX
                        val anchorY = centerY + shiftY

                        anchor = Point(anchorX, anchorY)
                    }
                }

                // Vẽ hình chữ nhật bao quanh contour (tùy chọn cho mục đích debug)
                Imgproc.rectangle(
                    subImage,
                    Point(rect.x.toDouble(), rect.y.toDouble()),
                    Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()),
                    Scalar(0.0, 255.0, 0.0), 1
                )

                GradeUtilsTNMK2025.matToBitmap(subImage)
            }
        }
        contours.forEach { it.release() }
        hierarchy.release()

        // Dịch anchor về tọa độ trong overlay chính
        anchor?.apply {
            // The anchor was found in sub-rectangle coordinates. Adding the rectangle origin moves
            // it into overlay coordinates.
            x += subImagesRects.x.toDouble()  // Dịch chuyển anchor x về trong overlay chính
            y += subImagesRects.y.toDouble()  // Dịch chuyển anchor y về trong overlay chính
        }

        // Trả về tọa độ anchor sau khi dịch vào overlay xanh
        return anchor
    }


    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        // anchors = [top-left, top-right, bottom-right, bottom-left]

        /*
         * ===== CẮT ẢNH BẰNG 4 ANCHOR -> ảnh thẳng hàng =====
         */

        // Source points từ anchors
        val srcPoints = MatOfPoint2f(
            anchors[0], // top-left
            anchors[1], // top-right
            anchors[2], // bottom-right
            anchors[3]  // bottom-left
        )

        val tl = anchors[0]
        val tr = anchors[1]
        val br = anchors[2]
        val bl = anchors[3]

        // Tính toán khoảng cách giữa các anchors (hypotenuse) và ép kiểu thành Integer
        val width1 =
            sqrt((tr.x - tl.x).pow(2) + (tr.y - tl.y).pow(2)).toInt() // Chiều rộng trên
        val width2 =
            sqrt((br.x - bl.x).pow(2) + (br.y - bl.y).pow(2)).toInt() // Chiều rộng dưới
        // The output takes the longer of each pair of opposite edges. For example, top 800 and
        // bottom 810 give a width of 810.
        val maxWidth = maxOf(width1, width2)

        val height1 =
            sqrt((bl.x - tl.x).pow(2) + (bl.y - tl.y).pow(2)).toInt() // Chiều cao trái
        val height2 =
            sqrt((br.x - tr.x).pow(2) + (br.y - tr.y).pow(2)).toInt() // Chiều cao phải
        val maxHeight = maxOf(height1, height2)

        // The destination corners sit at size - 1, so the anchors map onto the edge pixels of the
        // warped image.
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxWidth.toDouble() - 1, 0.0),
            Point(maxWidth.toDouble() - 1, maxHeight.toDouble() - 1),
            Point(0.0, maxHeight.toDouble() - 1)
        )

        // Tính toán ma trận chuyển đổi
        val matrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)
        val warpedImage = Mat(maxHeight, maxWidth, image.type())
        // Thực hiện phép biến đổi
        Imgproc.warpPerspective(image, warpedImage, matrix, Size(maxWidth.toDouble(), maxHeight.toDouble()))

        matrix.release()
        srcPoints.release()
        dstPoints.release()
        return warpedImage
    }
}
