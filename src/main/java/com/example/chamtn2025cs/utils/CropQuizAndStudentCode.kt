/*
 * Locates the largest outer shape in a photographed sheet and crops the image to it. The image
 * goes through grayscale conversion, a 5x5 Gaussian blur, an inverted adaptive threshold and a
 * morphological closing, and then only external contours are searched. The contour with the
 * largest area supplies a bounding rectangle. When that rectangle covers more than
 * requestAreaRatio of the image, the result is that region together with its top-left offset;
 * otherwise the whole image comes back with offset (0, 0).
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class CropQuizAndStudentCode {

    fun cropQuizAndStudentCodePaper(image: Mat, requestAreaRatio: Double): CroppedImageResult {

        // Kept as a Double so that the Int rectangle area divided by it gives a fractional ratio
        // instead of an integer division.
        val originArea = image.cols() * image.rows().toDouble()


        // Chuyển ảnh thành màu xám
        val gray = Mat()
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)

        // Gaussian blur
        val blur = Mat()
        Imgproc.GaussianBlur(gray, blur, Size(5.0, 5.0), 0.0)

        // Adaptive threshold
        val thresholded = Mat()
        // The inverted binary output turns dark lines white, and findContours treats white as
        // foreground; each pixel is compared against an 11-pixel neighbourhood minus 2.
        Imgproc.adaptiveThreshold(
            blur,
            thresholded,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            11,
            2.0
        )
        GradeUtils.matToBitmap(thresholded)

        // 4. Morphological Closing (dilate + erode)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
        val closed = Mat()
        // Closing bridges small gaps in the border lines so the frame is traced as a single outer
        // contour.
        Imgproc.morphologyEx(thresholded, closed, Imgproc.MORPH_CLOSE, kernel)
        GradeUtils.matToBitmap(closed)

        // 5. Tìm contours
        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(
            closed,
            contours,
            hierarchy,
            Imgproc.RETR_EXTERNAL,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        // 6. Tìm contour có diện tích lớn nhất
        val bestContour: MatOfPoint? = contours.maxByOrNull { Imgproc.contourArea(it) }

        // 7. Crop  ảnh
        var croppedImg = Mat()
        val topLefPoint = Point(0.0, 0.0)
        val result = CroppedImageResult(image, topLefPoint)
        if (bestContour != null) {
            val rect = Imgproc.boundingRect(bestContour)
            // For example, on a 1000x800 image a 900x700 rectangle gives 630000 / 800000 = 0.7875.
            val areaRatio = rect.width * rect.height / originArea

            if (areaRatio > requestAreaRatio) {
                croppedImg = image.submat(rect)
                GradeUtils.matToBitmap(croppedImg)
                // The submat shares pixel data with image, and the offset lets callers map cropped
                // coordinates back to the original.
                return CroppedImageResult(croppedImg, Point(rect.x.toDouble(), rect.y.toDouble()))
            }
        }


        return  result
    }

}
