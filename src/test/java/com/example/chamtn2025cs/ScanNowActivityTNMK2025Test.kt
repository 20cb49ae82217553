/*
 * sheet1 builds a form-1 sheet on a PortraitSheet and saves it, and ScanSheets.scan runs that
 * picture for a quiz with four part-1 questions, four part-2 questions and one part-3 question.
 * The test then checks the three saved score rows and the student code read back. Marks are given
 * as pairs: digits as (digit row, column), part-1 and part-2 answers as (question, column), and
 * short-answer characters as (index in "-,0123456789", column).
 */
package com.example.chamtn2025cs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityTNMK2025Test {

    /**
     * A form-1 sheet from MatHandlerTNMK2025's 1185 x 1750 layout: corner anchors where
     * YourLargeImageAnalyzerNewTNMK2025 looks, inner anchors 5-31, bubbles on the readers' grids of
     * quiz code, student code, part 1 rows 1-10, part 2 question 1 and part 3 question 1.
     */
    private fun sheet1(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = PortraitSheet(113.0, 90.0, 966.0, 1350.0, 1185.0, 1750.0)
        sheet.blocks(24, 24, 0.0 to 0.0, 1185.0 to 0.0, 1185.0 to 1750.0, 0.0 to 1750.0)
        sheet.blocks(16, 16, 876.0 to 0.0, 1069.4 to 297.94, 1069.4 to 484.03, 0.0 to 539.6, 876.0 to 518.37,
            1185.0 to 518.37, *listOf(602.86, 935.05, 982.29, 1177.96).flatMap { y ->
                listOf(314.15 to y, 593.18 to y, 871.52 to y) }.toTypedArray(),
            *listOf(235.47, 414.23, 771.03, 948.43).map { it to 1201.62 }.toTypedArray(),
            *listOf(235.47, 414.23, 593.18, 771.03, 948.43).map { it to 1704.15 }.toTypedArray())
        sheet.fill(sheet.region(1069.4, 0.0, 115.6, 484.03), 0.1652, 0.2311, 0.1749, 0.0, 10, 3, false,
            *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        sheet.fill(sheet.region(876.0, 0.0, 193.4, 484.03), 0.1048, 0.2311, 0.1015, 0.0, 10, 6, false,
            *student.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        sheet.fill(sheet.region(35.6, 601.78, 278.55, 333.27), 0.1995, 0.0969, 0.1005, 0.0376, 10, 4, true,
            *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        sheet.fill(sheet.region(35.6, 982.29, 278.55, 195.67), 0.1990, 0.3494, 0.1003, 0.0587, 4, 4, true,
            *p2.mapIndexed { r, a -> r to a }.toTypedArray())
        // A single "5" marks row 7 of column 0.
        sheet.fill(sheet.region(57.24, 1201.62, 178.23, 502.53), 0.1305, 0.2082, 0.0445, 0.0819, 12, 4, true,
            *p3.mapIndexed { c, ch -> "-,0123456789".indexOf(ch) to c }.toTypedArray())
        return sheet.save()
    }

    @Test
    fun scansAndGradesAForm1Sheet() {
        val quiz = ScanSheets.quiz(1, 4, 4, 1)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))

        // Part-2 marks 0, 1, 0, 0 agree with the key true, false, true, true on every row, and "5"
        // equals the key "5".
        val (_, rows) = ScanSheets.scan(quiz, sheet1("123", "012340", listOf(0, 1, 2, 0), listOf(0, 1, 0, 0), "5"))

        // Three of four part-1 answers right at 0.25 each give 0.75; part 3's one right answer
        // gives 0.50.
        assertEquals(listOf("3=0.75", "4/4=1.00", "1=0.50"), rows.map { it.score })
        assertEquals("012340", rows[0].stdCode)
    }
}
