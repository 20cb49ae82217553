package com.example.chamtn2025cs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Forms 10, 11 and 12 on the QM 2025 scan screen: one drawn sheet each, student code 654321, answers A B C A / Đ S Đ S / 1,5. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityQM2025KHTN10Test {
    /**
     * Part-I marks as (question, answer column) pairs. The last question marks column 0, where the
     * key wants column 3.
     */
    private val p1 = listOf(0, 1, 2, 0).mapIndexed { q, a -> q to a }.toTypedArray()
    private val p2 = listOf(0, 1, 0, 1).mapIndexed { s, a -> s to a }.toTypedArray()
    /**
     * Short-answer marks as (symbol row, character column) pairs: '1', ',' and '5' are at rows 3,
     * 1 and 7 of "-,0123456789", in columns 0, 1 and 2.
     */
    private val p3 = "1,5".mapIndexed { c, ch -> "-,0123456789".indexOf(ch) to c }.toTypedArray()
    private val code = "123".mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray()
    private val student = "654321".mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray()
    /**
     * Anchor x positions, stepping left from the right edge at 2193.
     */
    private val hsgColumns = doubleArrayOf(2193.0, 1855.0, 1517.0, 1179.0, 842.0, 504.0)

    private fun row(y: Double, vararg xs: Double) = xs.map { it to y }.toTypedArray()

    /** Scans the sheet [draw] makes (after ScanSheets has loaded OpenCV) for a quiz of [form]; the saved part rows. */
    private fun scan(form: Int, hasP3: Boolean, draw: () -> Sheet): List<String> {
        val quiz = ScanSheets.quiz(form, 4, 4, if (hasP3) 1 else 0)
        // Marks 0, 1, 0, 1 against the key true, false, true, true leave only the fourth row
        // wrong, since column 0 reads as true. The sheet's "1,5" is expected to count as the key
        // "1.5".
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), if (hasP3) listOf("1.5") else emptyList())
        val (_, rows) = ScanSheets.scan(quiz, draw().photo(106, 120, turn = false))
        assertEquals("654321", rows[0].stdCode)
        // Every saved row must carry a score; a null score throws here.
        return rows.map { it.score!! }
    }

    /** Codes and part I of forms 11 and 12 (MatHandler2025HSG301010 / HSG302000 read them alike). */
    private fun hsgSheet() = portrait(2193.0, 3093.0).apply {
        fill(1929.0 to 0.0, 2193.0 to 728.0, .17925, .09229, .21411, .17322, 10, 3, false, *code)
        fill(1517.0 to 0.0, 1929.0 to 728.0, .10874, .09229, .15529, .17322, 10, 6, false, *student)
        fill(35.0 to 1288.0, 504.0 to 1875.0, .09630, .045459, .32981, .045459, 10, 4, true, *p1)
        fill(504.0 to 728.0, 842.0 to 1079.0, .30356, .26237, .19991, .13028, 4, 2, true, *p2)
        anchors(*row(0.0, 1929.0, 1493.0), 35.0 to 2463.0, 35.0 to 1875.0, 35.0 to 1288.0, *row(1079.0, *hsgColumns), *row(728.0, *hsgColumns))
    }

    @Test
    fun scansAndGradesAForm10Sheet() = assertEquals(listOf("3=0.75", "3/4=0.50", "1=0.50"), scan(10, true) {
        val sheet = portrait(2193.0, 3093.0)
        sheet.anchors(*row(3093.0, 1828.0, 1462.0, 1097.0, 731.0, 365.0), *row(2160.0, 2193.0, 1828.0, 1462.0, 1097.0, 731.0, 365.0, 0.0),
            *row(1226.0, 2193.0, 1828.0, 1462.0, 1097.0, 731.0, 548.0, 365.0, 0.0),
            *row(748.0, 2193.0, 1911.0, 1462.0), *row(602.0, 1097.0, 548.0, 0.0), *row(43.0, 1911.0, 1475.0))
        sheet.fill(1911.0 to 43.0, 2193.0 to 748.0, .16756, .10823, .26534, .13435, 10, 3, false, *code)
        sheet.fill(1475.0 to 43.0, 1911.0 to 748.0, .10874, .10823, .15529, .13435, 10, 6, false, *student)
        sheet.fill(0.0 to 602.0, 548.0 to 1226.0, .18718, .19751, .08975, .11779, 8, 4, true, *p1)
        sheet.fill(1097.0 to 748.0, 1462.0 to 1226.0, .40642, .39911, .13462, .15383, 4, 2, true, *p2)
        sheet.fill(0.0 to 1226.0, 365.0 to 2160.0, .28076, .22924, .13462, .08410, 12, 4, true, *p3)
        sheet
    })

    @Test
    fun scansAndGradesAForm11Sheet() = assertEquals(listOf("3=0.75", "3/4=0.50", "1=0.50"), scan(11, true) {
        hsgSheet().apply {
            // The bottom anchor row skips the first column at 2193.
            anchors(*row(3093.0, *hsgColumns.drop(1).toDoubleArray()), *row(2344.0, *hsgColumns), *row(1558.0, *hsgColumns))
            fill(504.0 to 1558.0, 842.0 to 2344.0, .11289, .049462, .25465, .13503, 12, 4, true, *p3)
        }
    })

    @Test
    fun scansAndGradesAForm12Sheet() = assertEquals(listOf("3=0.75", "3/4=0.50", "0=0.00"), scan(12, false) {
        hsgSheet().apply { anchors(504.0 to 3093.0, *row(2135.0, *hsgColumns), *row(1783.0, *hsgColumns), *row(1431.0, *hsgColumns)) }
    })
}
