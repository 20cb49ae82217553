package com.example.chamtn2025cs.unt2025_paper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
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
 * Camera analyzer that converts each frame to RGB, scales it to 1440x1080, rotates and
 * center-crops it to a 0.816 aspect, then looks for four corner anchors; a perspective-corrected
 * Mat goes to onMatAvailable only when all four are found.
 */
class YourLargeImageAnalyzerNewUntNoSBD2025(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val viewFinder: View,
    private val onMatAvailable: (Mat) -> Unit
) : ImageAnalysis.Analyzer {
    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        // When the proxy has no image it is closed before returning, so the next frame still comes.
        val image: Image = imageProxy.image ?: run { imageProxy.close(); return }
        // Chuyển đổi ImageProxy thành Bitmap
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(image, bitmap)
        // Scaling to a fixed 1440x1080 happens before rotation, so with 90 or 270 degrees the
        // rotated bitmap becomes 1080x1440.
        val scaledWidth = 1440
        val scaledHeight = 1080
        // Resize bitmap to 1440x1080
        val resizedBitmap =Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)

        // Lấy thông tin xoay từ ImageProxy
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees

        // Xoay bitmap
        val rotatedBitmap = rotateImage(resizedBitmap, rotationDegrees.toFloat())

        // Cắt bitmap dựa trên viewFinder
        val croppedBitmap =cropBitmapToViewFinder(rotatedBitmap, viewFinder)

        // Tìm bốn góc anchor trong ảnh đã cắt
        var stdmat =detectFourCornerInOverlay(
            Size(croppedBitmap.width.toDouble(), croppedBitmap.height.toDouble()), // kích thước của ViewFinder trong ảnh đã cắt
            croppedBitmap
        )
        if (stdmat != null) {
            onMatAvailable.invoke(stdmat)
        }
        // The proxy is closed only after the result is handed off, so onMatAvailable runs before
        // the next frame can arrive.
        imageProxy.close()
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun cropBitmapToViewFinder(bitmap: Bitmap, viewFinder: View): Bitmap {
        // Width-to-height ratio of the crop; for a 1080x1440 bitmap the height is kept and the
        // width becomes (1440 * 0.816).toInt() = 1175.
        val ratio = 0.816f
        val viewFinderRatio = viewFinder.width.toFloat() / viewFinder.height

        // Kiểm tra tỷ lệ của ViewFinder
        if (abs(ratio - viewFinderRatio) > 0.01) {
            // Only a warning; the crop always uses the fixed 0.816 ratio, not the measured view
            // finder ratio.
            Log.w("VIEW_FINDER_RATIO", "ViewFinder ratio does not match 8.16:10. Check layout or rendering.")
        }

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val targetWidth: Int
        val targetHeight: Int

        // Tính toán kích thước cắt dựa trên tỷ lệ của ViewFinder
        if (bitmapWidth.toFloat() / bitmapHeight > ratio) {
            // Cắt theo chiều rộng của ViewFinder
            targetHeight = bitmapHeight
            targetWidth = (targetHeight * ratio).toInt()
        } else {
            // Cắt theo chiều cao của ViewFinder
            targetWidth = bitmapWidth
            // Only reached when the bitmap is narrower than 0.816, so targetHeight is at least
            // bitmapHeight; the offset is clamped to 0 but the crop height can then exceed the
            // bitmap.
            targetHeight = (targetWidth / ratio).toInt()
        }

        // Tính toán vị trí bắt đầu của việc cắt sao cho mép bitmap nằm trong mép ViewFinder
        val xOffset = ((bitmapWidth - targetWidth) / 2).coerceAtLeast(0)
        val yOffset = ((bitmapHeight - targetHeight) / 2).coerceAtLeast(0)

        // Thực hiện cắt
        val croppedBitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, targetWidth, targetHeight)

        return croppedBitmap
    }

    private fun detectFourCornerInOverlay( size : Size, bitmap: Bitmap): Mat?{
        // Chuyển đổi Bitmap thành Mat
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        // Các hằng số cho phạm vi của các khối hình vuông anchors
        val overlayWidth = size.width.toFloat()
        val overlayHeight = size.height.toFloat()
        // Anchor boxes are square with a side of 14% of the crop width, e.g. (1175 * 0.14).toInt()
        // = 164.
        val anchorSize = (overlayWidth * 0.14f).toInt() // Kích thước mỗi khối hình vuông
        // For a 1175x1440 crop: (1440 - 164) * 0.85784316 ≈ 1094.6 vertical spacing, and rectWidth
        // ≈ 893.2 horizontally.
        val rectHeight = (overlayHeight - anchorSize) * 0.85784316f // Khoảng cách dọc giữa các điểm anchor
        val rectWidth = 0.816f * rectHeight // Khoảng cách ngang giữa các điểm anchor

        // Tính toán các phạm vi tương đối của các khối hình vuông anchors
        val topLeft = Rect(
            (overlayWidth / 2 - rectWidth / 2 - anchorSize / 2).toInt(),
            0, // Giữ nguyên y = 0 cho khối trên
            anchorSize,
            anchorSize
        )

        // Left edge plus rectWidth; e.g. left ≈ 1175/2 - 446.6 - 82 ≈ 58, so right ≈ 951, and 951
        // + 164 stays inside 1175.
        val topRight = Rect(
            (rectWidth + (overlayWidth / 2 - rectWidth / 2 - anchorSize / 2)).toInt(),
            0, // Giữ nguyên y = 0 cho khối trên
            anchorSize,
            anchorSize
        )

        // Bottom boxes start at y = rectHeight, e.g. 1094 + 164 = 1258 ≤ 1440; submat fails if a
        // box falls outside the Mat.
        val bottomRight = Rect(
            (rectWidth + (overlayWidth / 2 - rectWidth / 2 - anchorSize / 2)).toInt(),
            (rectHeight + 0).toInt(), // Khối dưới cách khối trên một khoảng rectHeight
            anchorSize,
            anchorSize
        )

        val bottomLeft = Rect(
            (overlayWidth / 2 - rectWidth / 2 - anchorSize / 2).toInt(),
            (rectHeight + 0).toInt(), // Khối dưới cách khối trên một khoảng rectHeight
            anchorSize,
            anchorSize
        )
        // Danh sách các khu vực anchor cần kiểm tra
        val anchorRegions = arrayListOf(topLeft, topRight, bottomRight, bottomLeft)
        // Index into anchorRegions order (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left);
        // findAnchorInSubImage uses it to choose the offset direction.
        var cornerPosition = 0

        val anchors = mutableListOf<Point>()
        // Tìm các điểm anchor trong từng khu vực
        anchorRegions.forEach { region ->
            val subImageMat = mat.submat(region) // Cắt vùng trong ảnh gốc
            // Tạo ảnh nhị phân cho vùng đã cắt
            val threshBlackImg = GradeUtilsUnt2025.createThreshBlack(subImageMat)
            // Tìm điểm anchor trong vùng anchor đã cắt
            val anchor = findAnchorInSubImage(threshBlackImg, region, cornerPosition)
            threshBlackImg.release()
            subImageMat.release()
            // A missing anchor only shrinks the list, so the positions in anchors match corners
            // only when all four are found.
            anchor?.let { anchors.add(it) } // Nếu tìm thấy, thêm vào danh sách
            cornerPosition++
        }

        GradeUtilsUnt2025.matToBitmap(mat)

        // Kiểm tra xem có đủ 4 anchor không
        if (anchors.size == 4) {
            // Cắt ảnh dựa trên 4 góc và trả về kết quả dưới dạng Mat
            val croppedImage = cropImageBasedOnAnchors(mat, anchors)
            GradeUtilsUnt2025.matToBitmap(croppedImage)
            mat.release()
            return croppedImage
        }
        mat.release()
        // Nếu không tìm thấy đủ 4 anchor, trả về kết quả null
        return null
    }

    /**
     * Returns the chosen square contour center shifted 60 px outward toward its corner, in
     * full-image coordinates; null when no contour passes.
     */
    private fun findAnchorInSubImage(subImage: Mat, rect: Rect, cornerPosition:Int): Point? {
        // Tìm các contour trong ảnh con
        val hierarchy = Mat()
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(subImage, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        val expectedWidth =  rect.width
        val expectedHeight =  rect.height
        var anchorPoint: Point? = null

        // Duyệt qua từng contour để tìm anchor
        for (contour in contours) {
            val boundingRect = Imgproc.boundingRect(contour)
            // Kiểm tra kích thước của contour có đúng tỉ lệ hình vuông không
            val aspectRatio = boundingRect.width.toFloat() / boundingRect.height
            val totalPixels = boundingRect.width.toFloat() * boundingRect.height
            // Fraction of non-zero pixels inside the bounding box of the thresholded region; a
            // value below 0.25 is the accepted fill.
            val boundingSub = subImage.submat(boundingRect)
            val nonWhiteRatio = Core.countNonZero(boundingSub) / totalPixels
            boundingSub.release()
            // Accepts boxes within ±20% of square, e.g. 40x48 gives 0.83.
            if (aspectRatio in 0.8..1.2) { // Bỏ qua những contour không phải hình vuông
                if (nonWhiteRatio < 0.25) {
                    // Tính tọa độ trung tâm của anchor trong vùng con
                    val centerX = boundingRect.x + boundingRect.width / 2.0
                    val centerY = boundingRect.y + boundingRect.height / 2.0

                    // Fixed pixel shift from the detected center toward the outer corner,
                    // independent of image size.
                    val h=60
                    // Each match overwrites anchorPoint, so the last qualifying contour in
                    // findContours order wins.
                    when (cornerPosition) {
                        0 -> anchorPoint = Point(centerX - h, centerY - h) // Top Left
                        1 -> anchorPoint = Point(centerX + h, centerY - h) // Top Right
                        2 -> anchorPoint = Point(centerX + h, centerY + h) // Bottom Right
                        3 -> anchorPoint = Point(centerX - h, centerY + h) // Bottom Left
                    }
                    // Vẽ hình chữ nhật quanh anchor tìm được (màu xanh lá)
                    Imgproc.rectangle(
                        subImage,
                        Point(boundingRect.x.toDouble(), boundingRect.y.toDouble()),
                        Point((boundingRect.x + boundingRect.width).toDouble(), (boundingRect.y + boundingRect.height).toDouble()),
                        Scalar(0.0, 255.0, 0.0), // Màu xanh lá (BGR)
                        1 // Độ dày của nét vẽ
                    )
                    GradeUtilsUnt2025.matToBitmap(subImage)

                    print("tim thay")
                }
            }
        }
        hierarchy.release()
        contours.forEach { it.release() }
        // Chuyển đổi tọa độ anchor từ hình ảnh đã cắt về hệ tọa độ ban đầu
        return anchorPoint?.apply {
            // Converts from region-local coordinates to the whole cropped bitmap by adding the
            // region origin.
            x += rect.x.toDouble() // Điều chỉnh tọa độ x về hệ tọa độ của ảnh gốc
            y += rect.y.toDouble() // Điều chỉnh tọa độ y về hệ tọa độ của ảnh gốc
        }
    }

    /**
     * Expects anchors ordered as top-left, top-right, bottom-right, bottom-left; both srcPoints
     * and dstPoints rely on this order.
     */
    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        // Nguồn điểm góc (ảnh gốc): 4 điểm này được xác định từ các anchor
        val srcPoints = MatOfPoint2f(anchors[0], anchors[1], anchors[2], anchors[3])

        // Tính toán chiều rộng và chiều cao của hình chữ nhật dựa trên các điểm xác định

        val topLeft = anchors[0]
        val topRight = anchors[1]
        val bottomRight = anchors[2]
        val bottomLeft = anchors[3]

        val widthTop = sqrt((topRight.x - topLeft.x).pow(2.0) + (topRight.y - topLeft.y).pow(2.0)).toInt()
        val widthBottom = sqrt((bottomRight.x - bottomLeft.x).pow(2.0) + (bottomRight.y - bottomLeft.y).pow(2.0)).toInt()
        // The longer of the two opposite edges is used so the warped output does not lose
        // resolution.
        val width = maxOf(widthTop, widthBottom)

        val heightLeft = sqrt((bottomLeft.x - topLeft.x).pow(2.0) + (bottomLeft.y - topLeft.y).pow(2.0)).toInt()
        val heightRight = sqrt((bottomRight.x - topRight.x).pow(2.0) + (bottomRight.y - topRight.y).pow(2.0)).toInt()
        val height = maxOf(heightLeft, heightRight)
        // Đích đến (ảnh kết quả): dựa trên kích thước đã tính toán
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0), // Góc trên bên trái
            Point(width - 1.0, 0.0), // Góc trên bên phải
            Point(width - 1.0, height - 1.0), // Góc dưới bên phải
            Point(0.0, height - 1.0) // Góc dưới bên trái
        )

        // Tính ma trận chuyển đổi phối cảnh
        val perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)

        // Tạo ảnh để lưu kết quả sau khi cắt
        val croppedImage = Mat(height, width, image.type())

        // Thực hiện phối cảnh và cắt ảnh
        Imgproc.warpPerspective(image, croppedImage, perspectiveMatrix, Size(width.toDouble(), height.toDouble()))

        // Giải phóng bộ nhớ
        perspectiveMatrix.release()
        srcPoints.release()
        dstPoints.release()

        return croppedImage
    }
}
