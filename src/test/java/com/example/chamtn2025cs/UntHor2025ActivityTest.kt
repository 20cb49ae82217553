/*
 * Builds a synthetic picture of a form-15 landscape answer sheet and checks that ScanSheets grades
 * it, including a scan that leaves and reopens the screen. sheet15 takes interior anchors from a
 * fixed map and corner points from the sheet's extremes. Rectangular regions are built from them,
 * with fractional margins turned into a grid box, and bubbles are filled for the codes and the
 * three parts before the photo is returned.
 */
package com.example.chamtn2025cs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UntHor2025ActivityTest {

    /** A form-15 (UNT 2025 - Ngang) sheet from MatHandlerUntHor2025's anchors and its readers' grids. */
    private fun sheet15(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = Sheet(1195, 868, 2546.0, 1813.0)
        val inner = mapOf(3 to (2133.0 to 979.0), 4 to (1733.0 to 979.0), 5 to (1333.0 to 979.0),
            6 to (933.0 to 979.0), 7 to (533.0 to 979.0), 8 to (129.0 to 979.0), 9 to (2058.0 to 492.0),
            10 to (1683.0 to 358.0), 11 to (1308.0 to 358.0), 12 to (933.0 to 358.0), 13 to (2058.0 to 96.0),
            14 to (625.0 to 92.0), 15 to (117.0 to 92.0))
        sheet.anchors(*inner.values.toTypedArray())
        // Interior anchors come from inner. Indices 1, 2 and 16 are the sheet's corners at
        // (2546,1813), (0,1813) and (2546,0). Any other index fails on the !!.
        fun cp(i: Int): Point = inner[i]?.let { sheet.at(it.first, it.second) }
            ?: mapOf(1 to sheet.at(2546.0, 1813.0), 2 to sheet.at(0.0, 1813.0), 16 to sheet.at(2546.0, 0.0))[i]!!
        fun rect(l: Double, t: Double, r: Double, b: Double) = Region(Point(l, t), Point(r, t), Point(r, b), Point(l, b))
        // Returns left offset, top offset, width and height of the grid inside region. For
        // l=0.1486671 and r=0.2026659 the width is 0.648667 of the region's width. For t=0.0375554
        // and b=0.2112362 the height is 0.7512084 of its height.
        fun margins(region: Region, l: Double, t: Double, r: Double, b: Double) = with(region) {
            doubleArrayOf(w * l, h * t, w * (1 - l - r), h * (1 - t - b))
        }
        val codes = rect(cp(14).x, cp(14).y, cp(12).x, cp(6).y)
        sheet.fill(codes, margins(codes, 0.1486671, 0.0375554, 0.2026659, 0.2112362), 10, 3, false,
            *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        val students = rect(cp(15).x, cp(15).y, cp(14).x, cp(8).y)
        sheet.fill(students, margins(students, 0.0901794, 0.0375554, 0.1229344, 0.2112362), 10, 6, false,
            *student.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        val part1 = Region(cp(12), cp(11), Point(cp(11).x, cp(6).y), cp(6))
        sheet.fill(part1, margins(part1, 0.12224, 0.0536871, 0.16664, 0.3019716), 6, 4, true,
            *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        val part2 = rect(cp(13).x, cp(13).y, cp(16).x, cp(9).y)
        sheet.fill(part2, margins(part2, 0.1281846, 0.0842049, 0.1709538, 0.2420797), 4, 4, true,
            *p2.mapIndexed { r, a -> r to a }.toTypedArray())
        val part3 = rect(cp(8).x, cp(8).y, cp(7).x, cp(2).y)
        // A bottom margin of 0.0 lets the part 3 grid reach the region's bottom edge.
        sheet.fill(part3, margins(part3, 0.1134204, 0.0399957, 0.2267666, 0.0), 12, 4, true,
            *p3.mapIndexed { c, ch -> "-,0123456789".indexOf(ch) to c }.toTypedArray())
        return sheet.photo(106, 70)
    }

    @Test
    fun scansAndGradesAForm15Sheet() {
        val quiz = ScanSheets.quiz(15, 4, 4, 1)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))
        val picture = sheet15("123", "012345", listOf(0, 1, 2, 0), listOf(0, 1, 0, 0), "5")

        val (_, rows) = ScanSheets.scan(quiz, picture)

        assertEquals(listOf("3=0.75", "4/4=1.00", "1=0.50"), rows.map { it.score })
        assertEquals("012345", rows[0].stdCode)
    }

    @Test
    fun scanningGoesOnAfterTheScreenIsLeftAndReopened() {
        // The quiz has hasStdCode = 0 and only four part-1 questions. The student argument is ""
        // so no student bubbles are filled, and empty part 2 and 3 keys match the empty marks.
        val quiz = ScanSheets.quiz(15, 4, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), emptyList(), emptyList())

        val (_, rows) = ScanSheets.scan(quiz, sheet15("123", "", listOf(0, 1, 2, 3), emptyList(), ""), leaveAndReturn = true)

        // All four part-1 answers match the key. The first row must still read "4=1.00" after the
        // screen is left and reopened during scanning.
        assertEquals("4=1.00", rows[0].score)
    }
}
