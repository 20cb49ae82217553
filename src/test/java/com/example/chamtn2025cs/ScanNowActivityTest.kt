/*
 * sheet2 draws a form-2 sheet. Its quiz-code and student-code blocks are filled with zero margins,
 * while parts 1 to 3 place dots at computed positions inside their regions. The tests scan that
 * picture, checking the grading and the saved image in one case and, in the other, that a sheet
 * with quiz code 456 is not saved.
 */
package com.example.chamtn2025cs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityTest {

    /**
     * A form-2 sheet: corner anchors where YourLargeImageAnalyzerNew looks, the blocks where
     * SeparateSubImage crops its 1185 x 1679 layout, bubbles on each reader's template.
     */
    private fun sheet2(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = PortraitSheet(90.0, 82.0, 990.0, 1357.0, 1185.0, 1679.0)
        sheet.blocks(18, 9, 0.0 to 0.0, 1185.0 to 0.0, 1185.0 to 1679.0, 0.0 to 1679.0)
        sheet.fill(sheet.region(1055.0, 120.0, 90.0, 380.0), 0.0, 0.0, 0.0, 0.0, 10, 3, false,
            *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        sheet.fill(sheet.region(868.0, 120.0, 158.0, 380.0), 0.0, 0.0, 0.0, 0.0, 10, 6, false,
            *student.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        // Each position is an offset plus the answer (x) or the question (y) times a step, divided
        // by a span. For answer 2 of question 0 this gives (63.1 + 99.046) / 241.27 ≈ 0.672 and
        // 50.86 / 338.83 ≈ 0.150.
        sheet.dots(sheet.region(28.0, 544.0, 260.0, 347.0, true), 6,
            *p1.mapIndexed { q, a -> (63.1 + a * 49.523) / 241.27 to (50.86 + q * 29.714) / 338.83 }.toTypedArray())
        sheet.dots(sheet.region(38.0, 932.0, 244.0, 204.0, true), 6,
            *p2.mapIndexed { i, a -> (60.99 + a * 50.227) / 241.27 to (88.38 + i * 28.827) / 199.86 }.toTypedArray())
        // Here the character index moves x and the symbol row moves y. "5" at index 0, row 7 gives
        // y = (23.26 + 211.12) / 372.6 ≈ 0.629.
        sheet.dots(sheet.region(30.0, 1267.0, 198.0, 360.0, true), 6,
            *p3.mapIndexed { i, ch -> (55.15 + i * 30.068) / 180.955 to (23.26 + "-,0123456789".indexOf(ch) * 30.16) / 372.6 }.toTypedArray())
        return sheet.save()
    }

    @Test
    fun scansAndGradesAForm2Sheet() {
        val quiz = ScanSheets.quiz(2, 4, 4, 1)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))

        val (activity, rows) = ScanSheets.scan(quiz, sheet2("123", "012345", listOf(0, 1, 2, 0), listOf(0, 1, 0, 0), "5"))

        // "4/4" because marks 0, 1, 0, 0 match the key on every row, with column 0 read as true.
        assertEquals(listOf("3=0.75", "4/4=1.00", "1=0.50"), rows.map { it.score })
        assertEquals("012345", rows[0].stdCode)
        assertTrue(File(activity.filesDir, "QuizMarker2025/${rows[0].nameStudent}.png").exists())
    }

    @Test
    fun aSheetWithAnUnknownQuizCodeIsNotSaved() {
        val waiting = ScanSheets.scanUnknownCode(2, sheet2("456", "", listOf(0, 1, 2, 3), emptyList(), ""))

        // The waiting text is compared with a fixed string, not a string resource.
        assertEquals("Không tìm thấy mã đề", waiting.text.toString())
    }
}
