package com.example.chamtn2025cs

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityAzota2025Test {
    /** A crop of the 1504 x 2171 template (between the handler's anchors) less the margins its reader cuts. */
    class Box(val x0: Double, val y0: Double, val x1: Double, val y1: Double, val left: Double, val right: Double, val top: Double, val rows: Int = 10)

    private val codeA4 = Box(1331.0, 207.0, 1504.0, 573.0, 0.09755555555555555, 0.31696296296296295, 0.04546552974073946)
    private val codeA5 = Box(377.0, 378.0, 607.0, 836.0, 0.09322222222222223, 0.3558888888888889, 0.04639332024662004)
    private val partOneA5 = Box(607.0, 378.0, 835.0, 836.0, 0.09255888355673232, 32.54 / 181.29, 0.04639332024662004)
    /**
     * Against these keys the marks give questions 1–5 and 8–10 right, 6 wrong (0 against 3) and 7
     * blank (-1), so 8 × 0.25 = 2.00.
     */
    private val keys = listOf(1, 2, 3, 1, 2, 3, 1, 2, 3, 1)

    /** Eight right, question 6 wrong, question 7 left blank. */
    private val marks = listOf(1, 2, 3, 1, 2, 0, -1, 2, 3, 1)

    /**
     * The photo of an Azota sheet: a white 960 x 1386 page with corner squares on a dark desk (the
     * analyzer finds the page by its outline), the quiz code (10 rows x 3 digits) and the first part-1
     * column (4 square bubbles a row) filled where the form's readers look.
     */
    private fun photo(code: String, codeBox: Box, partOneBox: Box): String {
        /**
         * Template coordinates are scaled by 960/1504 and 1386/2171 onto the page, which sits at
         * (60, 27) in the 1080 x 1440 picture.
         */
        val picture = Mat(1440, 1080, CvType.CV_8UC3, Scalar.all(70.0))
        val page = picture.submat(Rect(60, 27, 960, 1386))
        page.setTo(Scalar.all(255.0))
        for ((x, y) in listOf(29 to 28, 931 to 28, 931 to 1358, 29 to 1358)) {
            Imgproc.rectangle(page, Point(x - 12.0, y - 12.0), Point(x + 12.0, y + 12.0), Scalar.all(0.0), -1)
        }
        /**
         * Returns the trimmed grid's left, top, width and height in page pixels; for example,
         * codeA5 is 230 template pixels wide, about 146.8 on the page, and its grid starts about
         * 0.0932 × 146.8 ≈ 13.7 pixels in.
         */
        fun inner(box: Box): List<Double> {
            val w = (box.x1 - box.x0) * 960 / 1504
            val h = (box.y1 - box.y0) * 1386 / 2171
            return listOf(box.x0 * 960 / 1504 + box.left * w, box.y0 * 1386 / 2171 + box.top * h, w * (1 - box.left - box.right), h * (1 - 2 * box.top))
        }
        fun fill(x: Double, y: Double) = Imgproc.circle(page, Point(x, y), 8, Scalar.all(20.0), -1)
        val (cx, cy, cw, ch) = inner(codeBox)
        /**
         * Digit d in column c is filled at the centre of row d of 10 and column c of 3.
         */
        code.forEachIndexed { c, d -> fill(cx + (c + 0.5) * cw / 3, cy + (d.digitToInt() + 0.5) * ch / 10) }
        val (x, y, w, h) = inner(partOneBox)
        val cell = h / partOneBox.rows
        /**
         * Cells are square, sized by row height, so option centres step (w - cell) / 3 apart, from
         * cell / 2 to w - cell / 2; negative marks stay blank.
         */
        marks.forEachIndexed { q, a -> if (a >= 0) fill(x + a * (w - cell) / 3 + cell / 2, y + (q + 0.5) * cell) }
        val file = File.createTempFile("azota", ".png")
        Imgcodecs.imwrite(file.path, picture)
        return file.path
    }

    private fun scansAndGrades(form: Int, codeBox: Box, partOneBox: Box) {
        val quiz = ScanSheets.quiz(form, 10, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", keys, emptyList(), emptyList())

        val (activity, rows) = ScanSheets.scan(quiz, photo("123", codeBox, partOneBox))

        assertEquals(ScanNowActivityAzota2025::class.java, activity.javaClass)
        // The first row is part I's 8 right at 2.00; the other two rows stay at zero because the
        // quiz has no part II or III questions.
        assertEquals(listOf("8=2.00", "=0.00", "0=0.00"), rows.map { it.score })
        // The graded image is saved under QuizMarker2025 with the row's nameStudent as its file
        // name.
        assertTrue(File(activity.filesDir, "QuizMarker2025/${rows[0].nameStudent}.png").exists())
    }

    @Test
    fun scansAndGradesAForm3Sheet() = scansAndGrades(3, codeA4,
        Box(61.0, 707.0, 436.0, 1073.0, 13.17 / 296.25, 177.75 / 296.25, 0.04546552974073946))

    @Test
    fun scansAndGradesAForm4Sheet() = scansAndGrades(4, codeA5, partOneA5)

    @Test
    fun scansAndGradesAForm5Sheet() = scansAndGrades(5, codeA4,
        Box(61.0, 728.0, 290.0, 1160.0, 0.07274635439681838, 0.3454485196641626, 0.03847165016212427, 12))

    @Test
    fun aSheetWithAnUnknownQuizCodeIsNotSaved() {
        val quiz = ScanSheets.quiz(4, 10, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", keys, emptyList(), emptyList())

        // No key exists for code 124, so no row is saved and the waiting label shows the
        // quiz-code-not-found message.
        val (activity, rows) = ScanSheets.scan(quiz, photo("124", codeA5, partOneA5))

        assertTrue(rows.isEmpty())
        val waiting = activity.findViewById<TextView>(R.id.tvWaiting)!!
        assertEquals(View.VISIBLE, waiting.visibility)
        assertEquals("Không tìm thấy mã đề", waiting.text.toString())
    }
}
