/*
 * Turns a camera frame into a perspective-corrected crop of the area framed by four square
 * markers, and hands it to onMatAvailable. analyze converts the frame to an ARGB bitmap, scales it
 * to 1440x1080 and rotates it by the frame's rotation. detectFourCornerInOverlay then searches
 * four fixed squares, two on the top edge and two on the bottom, for one marker each. Only when
 * all four are found does cropImageBasedOnAnchors warp that quadrilateral to a rectangle, which
 * analyze turns 90° counterclockwise before the callback. Apart from the converter, nothing is
 * kept between frames.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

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
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.getPerspectiveTransform
import org.opencv.imgproc.Imgproc.warpPerspective
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class YourLargeImageAnalyzerNewQM2025OTTLN(
    private val context: Context,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val onMatAvailable: (Mat) -> Unit
) : ImageAnalysis.Analyzer {

    private val yuvToRgbConverterNew = YuvToRgbConverterNew(context)

    override fun analyze(imageProxy: ImageProxy) {
        // With no backing image the proxy is closed before returning, so the next frame still comes.
        val mediaImage = imageProxy.image ?: run { imageProxy.close(); return }

        // Chuyển đổi YUV -> RGB Bitmap
        val rgbBitmap = Bitmap.createBitmap(
            mediaImage.width,
            mediaImage.height,
            Bitmap.Config.ARGB_8888
        )
        yuvToRgbConverterNew.yuvToRgb(mediaImage, rgbBitmap)

        // The size is forced to 1440x1080 whatever the source aspect ratio, so the anchor geometry
        // below depends only on the rotation: 0° or 180° keeps 1440x1080, while 90° or 270° gives
        // 1080x1440.
        val resizedBitmap = Bitmap.createScaledBitmap(rgbBitmap, 1440, 1080, true)

        // Xoay đúng theo rotationDegrees
        val rotatedBitmap = rotateImage(resizedBitmap, imageProxy.imageInfo.rotationDegrees.toFloat())

        val testSize = Size(
            rotatedBitmap.width.toDouble(),
            rotatedBitmap.height.toDouble()
        )
        val mat = detectFourCornerInOverlay(testSize, rotatedBitmap)

        mat?.let {
            val newMat = rotateImageCounterClockwise90(it)
            GradeUtilsQM2025OTTLN.matToBitmap(newMat)
            onMatAvailable(newMat)
        }

        // The proxy is closed whether or not a crop was produced; a frame without four anchors
        // just gives no callback.
        imageProxy.close()
    }

    // Hàm xoay bitmap theo độ
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun detectFourCornerInOverlay(
        imageSize: Size,
        bitmap: Bitmap
    ): Mat? {
        val rgbMat = Mat()
        Utils.bitmapToMat(bitmap, rgbMat)

        val overlayScaleY = imageSize.height / canvasHeight

        // canvasHeight cancels out, so size is about 14% of the image height. For a 1080x1440
        // frame, 0.14*1440 = 201.6, truncated to 201.
        val sizeRouter = (canvasHeight * 0.14f * overlayScaleY).toInt()
        // Tính vị trí các khoảng trắng
        val size = sizeRouter
        // The bottom squares start at marginSize so they end flush with the bottom edge; for size
        // 201 that is 1440 - 201 = 1239.
        val marginSize = imageSize.height.toFloat() - size

        // Tính toán khoảng cách giữa các khoảng đen
        val horizontalGap = marginSize * 0.304f // Được tính dựa trên tỉ lệ
        // The two columns are centred on the image, with left edges horizontalGap apart, and
        // size/2 uses integer division. For 1080x1440: gap = 1239*0.304 = 376.656, leftX = 540 -
        // 188.328 - 100 = 251.672 and topRightX = 628.328. This gives 201-pixel squares at x 251
        // and 628, y 0 and 1239.
        val leftX:Float = imageSize.width.toFloat() / 2f - (horizontalGap / 2f) - size / 2
        val leftY:Float = 0f
        val topRightX:Float = leftX + horizontalGap

        // The order of this list fixes both the order of foundAnchors and the corner index passed
        // to findAnchorInSubImage; submat requires each rect to lie inside rgbMat.
        val anchorRects = arrayListOf(
            // id:0 top left
            Rect(leftX.toInt(), leftY.toInt(), size.toInt(), size.toInt()),
            // id:1 top right
            Rect(topRightX.toInt(), leftY.toInt(), size.toInt(), size.toInt()),
            // id:2 bottom right
            Rect(topRightX.toInt(), (leftY + marginSize).toInt(), size.toInt(), size.toInt()),
            // id:3 bottom left
            Rect(leftX.toInt(), (leftY + marginSize).toInt(), size.toInt(), size.toInt())
        )

        val foundAnchors = mutableListOf<Point>()

        anchorRects.forEachIndexed { index, rect ->
            val subMat = rgbMat.submat(rect)
            val binaryImage =
                GradeUtilsQM2025OTTLN.createThreshBlack(subMat)

            val anchor = findAnchorInSubImage(binaryImage, rect, index)
            subMat.release()
            anchor?.let {
                foundAnchors.add(it)
            }
        }
        GradeUtilsQM2025OTTLN.matToBitmap(rgbMat)
        println("Dung")
        // A missing anchor would shift the later ones onto the wrong indices, so the crop runs
        // only when every rect yielded one, in list order.
        val result = if (foundAnchors.size == 4) {
            // Gọi hàm cắt ảnh dựa trên các anchor points
            val croppedImage = cropImageBasedOnAnchors(rgbMat, foundAnchors)
            GradeUtilsQM2025OTTLN.matToBitmap(croppedImage)
            croppedImage // Trả về ảnh cắt nếu tìm được đủ anchor points
        } else {
            null // Không cắt ảnh nếu không đủ anchor points
        }
        // croppedImage is a separate Mat written by warpPerspective, so it outlives rgbMat.
        rgbMat.release()
        return result
    }

    // Hàm tìm anchor point
    private fun findAnchorInSubImage(
        subImage: Mat,
        rect: Rect,
        cornerPosition: Int
    ): Point? {
        val hierarchy = Mat()
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(
            subImage,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )
        hierarchy.release()

        var largestArea = 0f
        var anchorPoint: Point? = null

        // A candidate is a bounding box with width/height between 0.8 and 1.2 and under 25%
        // nonzero pixels; the largest one wins. Its centre is recomputed from the box each time,
        // so the corner offset is applied only once.
        for (contour in contours) {
            val boundingRect = Imgproc.boundingRect(contour)
            val ratio = boundingRect.width.toFloat() / boundingRect.height
            val area = boundingRect.width * boundingRect.height.toFloat()
            val boxMat = subImage.submat(boundingRect)
            val blackPixels = Core.countNonZero(boxMat)
            boxMat.release()
            val blackRatio = blackPixels / area

            if (ratio in 0.8..1.2 && blackRatio < 0.25 && area > largestArea) {
                anchorPoint = Point(
                    boundingRect.x + boundingRect.width / 2.0,
                    boundingRect.y + boundingRect.height / 2.0
                )
                largestArea = area

                // Tùy chỉnh tọa độ dựa trên góc
                anchorPoint = when (cornerPosition) {
                    // This pushes the point outward from the marker centre toward its own corner,
                    // by 60 px horizontally and 30 px vertically, so the crop keeps a margin
                    // around the markers.
                    0 -> Point(anchorPoint.x - 60, anchorPoint.y - 30)
                    1 -> Point(anchorPoint.x + 60, anchorPoint.y - 30)
                    2 -> Point(anchorPoint.x + 60, anchorPoint.y + 30)
                    3 -> Point(anchorPoint.x - 60, anchorPoint.y + 30)
                    else -> anchorPoint
                }
            }
        }

        // Converts sub-image coordinates to full-image ones, and returns null if no contour
        // passed. Example: a 40x40 box at (80,90) in the top-left rect at x 251 has centre
        // (100,110), moves to (40,80) after the offset, and ends at (291,80).
        return anchorPoint?.apply {
            x += rect.x.toDouble()
            y += rect.y.toDouble()
        }
    }

    // Hàm cắt ảnh dựa trên 4 anchor points
    private fun cropImageBasedOnAnchors(image: Mat, anchors: List<Point>): Mat {
        // Chuyển các điểm thành MatOfPoint2f cho Imgproc.getPerspectiveTransform
        val srcPoints = MatOfPoint2f(
            anchors[0],  // top-left
            anchors[1],  // top-right
            anchors[2],  // bottom-right
            anchors[3]   // bottom-left
        )

        // Tính toán kích thước ảnh sau khi cắt
        val topLeft = anchors[0]
        val topRight = anchors[1]
        val bottomRight = anchors[2]
        val bottomLeft = anchors[3]

        // Output width and height are the longer of each pair of opposite edges, so neither side
        // is shrunk. For example, anchors (291,80), (668,80), (668,1360), (291,1360) give 377 by
        // 1280.
        val width1 = sqrt((topRight.x - topLeft.x).pow(2) + (topRight.y - topLeft.y).pow(2)).toInt()
        val width2 = sqrt((bottomRight.x - bottomLeft.x).pow(2) + (bottomRight.y - bottomLeft.y).pow(2)).toInt()
        val maxWidth = max(width1, width2)

        val height1 = sqrt((bottomLeft.x - topLeft.x).pow(2) + (bottomLeft.y - topLeft.y).pow(2)).toInt()
        val height2 = sqrt((bottomRight.x - topRight.x).pow(2) + (bottomRight.y - topRight.y).pow(2)).toInt()
        val maxHeight = max(height1, height2)

        // Chuyển các điểm đích thành MatOfPoint2f
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point((maxWidth - 1).toDouble(), 0.0),
            Point((maxWidth - 1).toDouble(), (maxHeight - 1).toDouble()),
            Point(0.0, (maxHeight - 1).toDouble())
        )

        // Tính toán ma trận transform
        val transformMatrix = getPerspectiveTransform(srcPoints, dstPoints)

        // Áp dụng transform
        val output = Mat(maxHeight, maxWidth, image.type())
        // The output has maxHeight rows and maxWidth columns, with the anchors mapped to (0,0),
        // (maxWidth-1,0), (maxWidth-1,maxHeight-1) and (0,maxHeight-1). For the example that is
        // 1280 rows by 377 columns.
        warpPerspective(image, output, transformMatrix, Size(maxWidth.toDouble(), maxHeight.toDouble()))

        // Dọn dẹp
        transformMatrix.release()

        return output
    }

    /**
     * Returns a new Mat with rows and columns swapped, so 1280x377 (rows x cols) becomes 377x1280;
     * src is left unchanged.
     */
    fun rotateImageCounterClockwise90(src: Mat): Mat {
        val dst = Mat()
        Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE)
        return dst
    }
}
