package com.example.chamtn2025cs.utils_qm_horizon2025

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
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
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class YourLargeImageAnalyzerNewQMHorizon2025(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val onMatAvailable: (Mat) -> Unit // Callback to pass the processed Mat
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image ?: run { imageProxy.close(); return }
        val bitmap =
            Bitmap.createBitmap(mediaImage.width, mediaImage.height, Bitmap.Config.ARGB_8888)
        yuvToRgbConverterNew.yuvToRgb(mediaImage, bitmap)
        // Resize the bitmap to 1440x1080
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 1440, 1080, true)
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val rotatedBitmap = rotateImage(resizedBitmap, rotationDegrees.toFloat())
        val imageSize = Size(rotatedBitmap.width.toDouble(), rotatedBitmap.height.toDouble())
        val mat = detectFourCornerInOverlay(imageSize, rotatedBitmap)
        if (mat != null) {
            val rotateMat = rotateImageCounterClockwise90(mat)
            mat.release()
            GradeUtilsQMHorizon2025.matToBitmap(rotateMat)
            onMatAvailable(rotateMat)
        }
        // The proxy is closed only after processing; a frame with no image is closed at the null check.
        imageProxy.close()

    }


    // Hàm xoay bitmap
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true
        )
    }

    // Tìm kiếm anchor trong từng ROI và vẽ lên bức hình kết quả
    private fun detectFourCornerInOverlay(
        imageSize: Size,
        bitmap: Bitmap,

        ): Mat? {
        val src = Mat()
        Utils.bitmapToMat(
            bitmap,
            src
        ) // Convert để tính cho nhanh, back end có thể sử dụng trực tiếp Mat



        // Khu vực tìm kiếm rectangle
        val scale = (imageSize.height / canvasHeight)
        val anchorWidth =
            (canvasHeight  * 0.1f * scale).toInt() // ước tính anchor bằng 1/10  overlay
        val anchorHeight =
            (canvasHeight  * 0.1f * scale).toInt() // ước tính anchor bằng 1/10  overlay


        // Top-left
        val overlayHalf = (imageSize.height.toFloat() - anchorHeight) * 0.5f
        // Centres the pair of top regions horizontally: left region starts half of overlayHalf and
        // half an anchor left of the image centre.
        val topLefOffset = imageSize.width.toFloat() / 2f - overlayHalf / 2f - anchorWidth / 2
        val topLefX = topLefOffset.toInt()
        val topLefY = (0.0f ).toInt()

        // Top-right
        val topRightX =
            (topLefOffset + overlayHalf).toInt()
        val topRighY = topLefY

        // Bot-right
        val botRightX = topRightX
        // Bottom regions sit flush with the image bottom so the ROI never runs past the last row.
        val botRightY = (topLefY + (imageSize.height  - anchorHeight) ).toInt()


        // Bot-left
        val botLefX = topLefX
        val botLefY = (0.0f + (imageSize.height  - anchorHeight) ).toInt()


        val regions = listOf(
            Rect(
                topLefX,
                topLefY,
                anchorWidth,
                anchorHeight
            ), // Top-left
            Rect(
                topRightX,
                topRighY,
                anchorWidth,
                anchorHeight
            ), // Top-right
            Rect(
                botRightX,
                botRightY,
                anchorWidth,
                anchorHeight
            ), // Bottom-right
            Rect(
                botLefX,
                botLefY,
                anchorWidth,
                anchorHeight
            ) // Bottom-left
        )
        val points = mutableListOf<Point>()

        // Tiến hành tìm kiếm các rectangle trong từng ROI
        for ((index, region) in regions.withIndex()) {
            // submat throws if a region extends outside src, so the offsets above must keep every
            // Rect inside the image.
            val subMat = src.submat(region)  // Cắt phần ảnh ROI

            // Tạo ảnh đen trắng để hỗ trợ tìm kiếm hcn tốt hơn

            val threshBlack =
                GradeUtilsQMHorizon2025.createThreshBlack(
                    subMat
                )

            val detectedRectangle = findAnchorInSubImage(
                // Tìm kiếm rectangle trong subImage
                threshBlack,
                region,
                cornerPosition = index
            )
            if (detectedRectangle != null) {
                points.add(
                    detectedRectangle
                )
            }
            threshBlack.release()
            subMat.release()
        }
        if (points.size == 4) {
            // Only reached when all four corners matched, so anchors[0..3] in
            // cropImageBasedOnAnchors always exist and follow the region order.
            val resultMat = cropImageBasedOnAnchors(src, points)
            src.release()
            GradeUtilsQMHorizon2025.matToBitmap(
                resultMat
            )
            return resultMat
        }
         // Trả về null nếu không tìm thấy đủ 4 rectangle
        src.release()
        return null
    }

    // Tìm kiếm rectangle trong subImage
    private fun findAnchorInSubImage(
        subImage: Mat,
        region: Rect,
        cornerPosition: Int // 0: Top-left, 1: Top-right, 2: Bottom-right, 3: Bottom-left
    ): Point? {
        val hierarchy = Mat() // used for retrieving info on paths
        val contours: MutableList<MatOfPoint> = mutableListOf() // paths returns


        // Retrieves all paths with their full hierarchy
        Imgproc.findContours(
            subImage,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )
        hierarchy.release()

        var anchorInRegion: Point? = null // Để lưu tọa độ anchor tìm thấy


        // Tìm path của các hcn với kích thước khung figure 6 trong subImage
        for (contour in contours) {
            val rectangle = Imgproc.boundingRect(contour) // bounding box for contour
            // Integer width is divided as Float so the ratio is not truncated.
            val aspRatio =
                rectangle.width / rectangle.height.toFloat() // aspect ratio for box
            val area = rectangle.width * rectangle.height.toFloat()  // area for box
            val fullness = Core.countNonZero(
                subImage.submat(
                    rectangle
                )
            ) / area // the non-white spaces to empty space ratio in box

            // Used to distinguish rectangles from other contours
            val isRectangle = aspRatio in 0.85..1.15 && fullness < 0.25

            // Nếu là anchor thì lưu tọa độ và vẽ khung
            if (isRectangle) {
                // Lấy tọa độ trung tâm của anchor
                val centerX = rectangle.x + rectangle.width / 2.0
                val centerY = rectangle.y + rectangle.height / 2.0
                val centerPoint = Point(centerX, centerY)

                // Dịch 30px tọa độ dựa trên anchor nào được tìm thấy
                when (cornerPosition) {
                    0 -> anchorInRegion =
                        Point(
                            centerPoint.x - 30,
                            centerPoint.y - 30
                        ) // Top-left
                    1 -> anchorInRegion =
                        Point(
                            centerPoint.x + 30,
                            centerPoint.y - 30
                        ) // Top-right
                    2 -> anchorInRegion =
                        Point(
                            centerPoint.x + 30,
                            centerPoint.y + 30
                        ) // Bottom-right
                    3 -> anchorInRegion =
                        Point(
                            centerPoint.x - 30,
                            centerPoint.y + 30
                        ) // Bottom-left
                }

                // Vẽ hcn vào bên trong subImage
                val topCorner = Point(
                    rectangle.x.toDouble(),
                    rectangle.y.toDouble()
                )   // top
                val bottomCorner = Point(
                    (rectangle.x + rectangle.width).toDouble(),
                    (rectangle.y + rectangle.height).toDouble()
                )// bottom
                // Draws onto the threshold image, which is discarded afterwards, so this does not
                // affect the returned crop.
                Imgproc.rectangle(
                    subImage,
                    topCorner,
                    bottomCorner,
                    Scalar(0.0, 255.0, 0.0), 1
                )

            }
        }
        contours.forEach { it.release() }
        if (anchorInRegion != null) {
            // Converts from ROI coordinates to full-image coordinates.
            anchorInRegion.x += region.x
            anchorInRegion.y += region.y

        }

        return anchorInRegion // Trả về tọa độ anchor trong image gốc
    }

    private fun cropImageBasedOnAnchors(
        image: Mat,
        anchors: List<Point>
    ): Mat {
        // Order must be top-left, top-right, bottom-right, bottom-left to pair with dstPoints.
        val srcPoints = MatOfPoint2f(
            anchors[0], anchors[1], anchors[2], anchors[3]
        )

        // Calculate the aspect ratio and set the output size, this depends on the camera.
        val topLeft = anchors[0]
        val topRight = anchors[1]
        val bottomRight = anchors[2]
        val bottomLeft = anchors[3]

        // Calculate dimensions based on distances between anchors
        val widthA =
            sqrt((topRight.x - topLeft.x).pow(2.0) + (topRight.y - topLeft.y).pow(2.0))
                .toInt()
        val widthB =
            sqrt((bottomRight.x - bottomLeft.x).pow(2.0) + (bottomRight.y - bottomLeft.y).pow(
                2.0
            )).toInt()
        // Takes the longer of the two opposite edges so a tilted sheet is not shrunk.
        val maxWidth = max(widthA.toDouble(), widthB.toDouble()).toInt()

        val heightA =
            sqrt((bottomLeft.x - topLeft.x).pow(2.0) + (bottomLeft.y - topLeft.y).pow(
                2.0
            ))
                .toInt()
        val heightB =
            sqrt((bottomRight.x - topRight.x).pow(2.0) + (bottomRight.y - topRight.y).pow(
                2.0
            )).toInt()
        val maxHeight = max(heightA.toDouble(), heightB.toDouble()).toInt()

        // Subtract 1 to get valid pixel indices
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxWidth.toDouble() - 1, 0.0),
            Point(maxWidth.toDouble() - 1, maxHeight.toDouble() - 1),
            Point(0.0, maxHeight.toDouble() - 1)
        )

        val matrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)
        val outputImage = Mat(maxHeight, maxWidth, image.type())

        Imgproc.warpPerspective(
            image, outputImage, matrix, Size(
                maxWidth.toDouble(), maxHeight.toDouble()
            )
        )

        matrix.release()
        return outputImage
    }
    /**
     * Turns the upright crop back by 90° after the earlier rotation by rotationDegrees.
     */
    fun rotateImageCounterClockwise90(src: Mat): Mat {
        val dst = Mat()

        // Rotate 90 degrees counterclockwise
        Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE)

        return dst
    }
}
