/*
 * Draws a photo of a form-16 part-III sheet with its first two answer columns filled, scans it
 * with the app's pipeline through ScanSheets, and checks the score text the scan reports.
 */
package com.example.chamtn2025cs

import com.example.chamtn2025cs.ScanSheets.marks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QM2025OTTLNActivityTest {

    /** A form-16 (QM 2025, part III) sheet from MatHandlerQM2025OTTLN's anchors: its first two answer columns. */
    private fun sheet16(first: String, second: String): String {
        val sheet = Sheet(1300, 496, 2340.0, 709.0, 30.0, 60.0)
        val xs = listOf(2119.0, 1884.0, 1649.0, 1414.0, 1179.0, 944.0, 709.0, 473.0, 238.0)
        // Eighteen anchors in all: the nine x positions on each of two anchor rows.
        sheet.anchors(*(xs.map { it to 687.0 } + xs.map { it to 102.0 }).toTypedArray())
        val p2 = sheet.at(0.0, 709.0)
        val p10 = sheet.at(473.0, 687.0)
        val p11 = sheet.at(238.0, 687.0)
        val p19 = sheet.at(473.0, 102.0)
        val p20 = sheet.at(238.0, 102.0)
        // Column 1 runs from the layout's left edge to the anchors at x 238, and column 2 from
        // there to the anchors at x 473, both between the two anchor rows.
        val column1 = Region(Point(sheet.at(0.0, 0.0).x, p20.y), p20, p11, Point(p2.x, p11.y))
        sheet.fill(column1, column1.inner(3.25 / 25.44, 0.04700239808153477, 2.94 / 25.44, 0.04700239808153477),
            12, 4, true, *marks(first, "-,0123456789"))
        val column2 = Region(p20, p19, p10, p11)
        sheet.fill(column2, column2.inner(2.94 / 25.13, 0.04700239808153477, 2.94 / 25.13, 0.04700239808153477),
            12, 4, true, *marks(second, "-,0123456789"))
        return sheet.photo(290, 70)
    }

    @Test
    fun scansAndGradesAForm16Sheet() {
        val quiz = ScanSheets.quiz(16, 0, 0, 2, hasStdCode = 0)
        // The part III key is "5" then "12"; the sheet answers "5" and "13", so only the first
        // answer matches.
        ScanSheets.keys(quiz, "000", emptyList(), emptyList(), listOf("5", "12"))

        val (_, rows) = ScanSheets.scan(quiz, sheet16("5", "13"))

        assertEquals("1=0.50", rows[2].score)
    }
}
