/*
 * The top-level fill turns two reference-unit corners into an upright crop and turns margin
 * fractions into a reader's inner grid. portrait sizes a Sheet so that the reference aspect is
 * kept. Here sheet0 uses both to draw form 0's anchors and bubble grids, then photographs the
 * result. The three tests pass that photo through ScanSheets to check four things: the grading,
 * the saved image and preview, scanning after the screen is paused and resumed, and that a sheet
 * with an unknown quiz code is refused.
 */
package com.example.chamtn2025cs

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Fills [cells] (row, column) of the grid a reader lays over the crop tl..br (reference units) of a
 * portrait QM 2025 sheet, inside the margins l, t, r, b (fractions of the crop).
 */
fun Sheet.fill(tl: Pair<Double, Double>, br: Pair<Double, Double>, l: Double, t: Double, r: Double, b: Double,
               rows: Int, cols: Int, square: Boolean, vararg cells: Pair<Int, Int>) {
    val a = at(tl.first, tl.second)
    val c = at(br.first, br.second)
    // Only the top-left and bottom-right corners are mapped, so the crop is an upright rectangle
    // whose other two corners reuse their x and y.
    val crop = Region(a, Point(c.x, a.y), c, Point(a.x, c.y))
    // The margins become the grid's x, y, width and height in crop pixels, as Region.inner
    // computes them. For a 100 px wide crop, l .1 and r .2 give x 10 and width 70.
    fill(crop, with(crop) { doubleArrayOf(w * l, h * t, w * (1 - l - r), h * (1 - t - b)) }, rows, cols, square, *cells)
}

/** A portrait sheet of the reference aspect; photo(106, 120, turn = false) puts its corner anchors in the analyzers' corner boxes. */
fun portrait(refW: Double, refH: Double) = Sheet(868, ((808 * refH / refW).toInt() + 60), refW, refH)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityQM2025Test {

    /** A form-0 (A4 TN 2025 QM) sheet from MatHandler2025's anchors and its readers' grids. */
    private fun sheet0(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = portrait(1185.0, 1671.0)
        sheet.anchors(860.3 to 107.4, 860.3 to 491.9, 1061.1 to 107.4, 1061.1 to 491.9,
            0.0 to 522.6, 296.3 to 522.6, 592.5 to 522.6, 1185.0 to 522.6,
            0.0 to 917.6, 296.3 to 917.6, 592.5 to 917.6, 888.8 to 917.6, 1185.0 to 917.6,
            0.0 to 1166.8, 296.3 to 1166.8, 592.5 to 1166.8, 888.8 to 1166.8, 1185.0 to 1166.8,
            197.5 to 1671.0, 395.0 to 1671.0, 592.5 to 1671.0, 790.0 to 1671.0, 987.5 to 1671.0,
            197.5 to 1166.8, 395.5 to 1166.8, 790.5 to 1166.8, 987.5 to 1166.8)
        sheet.fill(1061.1 to 107.4, 1185.0 to 491.9, .1748, .0637, .2520, .0637, 10, 3, false,
            *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        sheet.fill(860.3 to 107.4, 1061.1 to 491.9, .1169, .0637, .1716, .0637, 10, 6, false,
            *student.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        // Ten question rows of four square cells, marked as (question, answer).
        sheet.fill(0.0 to 522.6, 296.3 to 917.6, .1855, .16835, .0894, .1, 10, 4, true, *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        // Four statement rows; the marks use only columns 0 and 1.
        sheet.fill(0.0 to 917.6, 296.3 to 1166.8, .1855, .41341, .0894, .12041, 4, 4, true, *p2.mapIndexed { s, a -> s to a }.toTypedArray())
        sheet.fill(0.0 to 1166.8, 197.5 to 1671.0, .28051, .22933, .13418, .08254, 12, 4, true,
            *p3.mapIndexed { c, ch -> "-,0123456789".indexOf(ch) to c }.toTypedArray())
        // The sheet stays upright, since a portrait sheet needs no turn.
        return sheet.photo(106, 120, turn = false)
    }

    @Test
    fun scansAndGradesAForm0Sheet() {
        val quiz = ScanSheets.quiz(0, 4, 4, 1)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("1.5"))

        val (activity, rows) = ScanSheets.scan(quiz,
            sheet0("123", "654321", listOf(0, 1, 2, 0), listOf(0, 1, 0, 1), "1,5"))

        // Three of four part-I answers right at 0.25 each give 0.75. Three of four statements are
        // right. The sheet's "1,5" matches the key "1.5".
        assertEquals(listOf("3=0.75", "3/4=0.50", "1=0.50"), rows.map { it.score })
        assertEquals("654321", rows[0].stdCode)
        // The scan writes the sheet image under filesDir/QuizMarker2025, named by the row's
        // nameStudent.
        assertTrue(File(activity.filesDir, "QuizMarker2025/${rows[0].nameStudent}.png").exists())
        assertTrue(activity.findViewById<ImageView>(R.id.v_flash1)!!.drawable is BitmapDrawable)
    }

    @Test
    fun scanningGoesOnAfterTheScreenIsLeftAndReopened() {
        // The quiz has no student code and only part I, so the empty student string draws no code
        // marks.
        val quiz = ScanSheets.quiz(0, 4, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), emptyList(), emptyList())

        val (_, rows) = ScanSheets.scan(quiz, sheet0("123", "", listOf(0, 1, 2, 3), emptyList(), ""), leaveAndReturn = true)

        // All four part-I answers match: 4 x 0.25 = 1.00.
        assertEquals("4=1.00", rows[0].score)
    }

    @Test
    fun aSheetWithAnUnknownQuizCodeIsNotSaved() {
        // The sheet carries code 456 while the only stored key code is 123, so no row may be
        // saved.
        val waiting = ScanSheets.scanUnknownCode(0, sheet0("456", "", listOf(0, 1, 2, 3), emptyList(), ""))

        assertEquals(waiting.context.getString(R.string.key_code_not_found), waiting.text)
    }
}
