/*
 * Reads the student code from an image of its bubble grid. Margins that are fixed fractions of the
 * image size are cropped, the rest is thresholded and split into 6 columns of 10 cells, and
 * GradeUtilsUnt2025.checkFillQMSBD picks the filled cell in each column. Each digit read also gets
 * a green marker, placed in `image` coordinates and then moved through the inverse of `m`.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageUntHor2025 {
    fun processStudentCodeImage(image: Mat, m: Mat?): ProcessStudentCodeResult {
        var arrayID = ArrayList<String>()
        GradeUtilsUnt2025.matToBitmap(image)
        val dem = ArrayList<CirclePoint>()
        // For a 1000-px-wide image this removes about 90 px on the left and 123 px on the right,
        // leaving an ROI 786 px wide after truncation, so each column is 131 px.
        var cropLeft1 : Double = image.width() * 0.09017941454202077
        var cropRight1 :Double= image.width() * 0.12293437204910292
        var cropTop1 :Double= image.height() * 0.03755535273636886
        var cropBottom1 :Double= image.height() * 0.21123618294290641
        val newWidth = image.width() - cropLeft1 - cropRight1
        val newHeight = image.height() - cropTop1 - cropBottom1
        val roi = Rect(cropLeft1.toInt(), cropTop1.toInt(), newWidth.toInt(), newHeight.toInt())
        val croppedImage = image.submat(roi)
        val threshold = GradeUtilsUnt2025.createThresh(croppedImage)
        GradeUtilsUnt2025.matToBitmap(threshold)
        val canh_doc = 10
        val canh_ngang = 6
        val dung = threshold.rows()
        val rong = threshold.cols()
        val ydilen: Double = dung.toDouble() / canh_doc
        val xdilen: Double = rong.toDouble() / canh_ngang
        // Each of the 6 columns holds 10 bubbles (digits 0-9)
        for (i in 0 until canh_ngang) {
            var mang1 = ArrayList<Rect>()
            for (j in 0 until canh_doc) {
                mang1.add(Rect((0.0 + i * xdilen).toInt(),(0.0 + j * ydilen).toInt(),xdilen.toInt(), ydilen.toInt()))
            }
            // Cells are passed top to bottom, so the index s is the digit; -1 and -2 both record
            // "_", keeping one entry per column.
            val s = GradeUtilsUnt2025.checkFillQMSBD(mang1, threshold)
            if (s != -1 && s != -2) {
                if(s != -1){
                    arrayID.add(s.toString())
                    // Adds the crop offsets back to the cell centre: column 2, xdilen 131 and
                    // cropLeft1 90.18 give x = 262 + 90.18 + 65.5 = 417.68, stored as 417.
                    val p = Point(i * xdilen + cropLeft1 + xdilen * 0.5, cropTop1 + s * ydilen + 0.5 * ydilen)
                    dem.add( CirclePoint(p.x.toInt(), p.y.toInt(), "Green"))
                }
            } else {
                arrayID.add ("_")
            }
        }

        val str = arrayID.joinToString("")
        val demTransformed = convertCirclePointsToOriginalImageSpace(dem,m)
        return ProcessStudentCodeResult(image,  str,demTransformed)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Each point goes through the inverse of transformMatrix, so a point in that matrix's
        // output frame lands in its input frame; colour is kept and coordinates truncate to Int.
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val transformed = mutableListOf<CirclePoint>()
        for (pt in circlePoints) {
            val src = MatOfPoint2f(Point(pt.x.toDouble(), pt.y.toDouble()))
            val dst = MatOfPoint2f()
            Core.perspectiveTransform(src, dst, inverseMatrix)
            val p = dst.toArray()[0]
            transformed.add(CirclePoint(p.x.toInt(), p.y.toInt(), pt.color))
        }
        return transformed
    }
}
