/*
 * Builds a synthetic picture of a form-13 answer sheet and checks that ScanSheets scans and grades
 * it. sheet13 places anchor marks at fixed sheet coordinates and builds each answer region from
 * corners taken from those anchors. It then fills bubbles for the quiz code, student code and
 * three answer parts, and returns what sheet.photo gives, which scan takes as its picture.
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
class Unt2025ActivityTest {

    /** A form-13 (UNT 2025) sheet from MatHandlerUnt2025's anchors and its readers' grids. */
    private fun sheet13(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = Sheet(874, 1270, 2254.0, 3437.0, 60.0)
        val ref = mapOf(2 to (1925.0 to 3420.0), 3 to (1550.0 to 3420.0), 4 to (1175.0 to 3420.0),
            5 to (800.0 to 3420.0), 6 to (425.0 to 3420.0), 8 to (1925.0 to 2512.0), 9 to (1550.0 to 2512.0),
            10 to (1175.0 to 2512.0), 11 to (800.0 to 2512.0), 12 to (425.0 to 2512.0), 13 to (50.0 to 2512.0),
            14 to (1771.0 to 1991.0), 15 to (1196.0 to 1991.0), 16 to (625.0 to 1991.0), 17 to (50.0 to 1991.0),
            18 to (1771.0 to 1091.0), 19 to (1196.0 to 1091.0), 20 to (625.0 to 1091.0), 21 to (50.0 to 1091.0),
            22 to (1992.0 to 224.0), 23 to (1483.0 to 224.0))
        // Only the listed reference points are drawn as anchors; the fallback corner used by p is
        // not drawn.
        sheet.anchors(*ref.values.toTypedArray())
        // An index not in ref, such as 24, falls back to sheet.at(2254.0, 0.0), a top corner at
        // the sheet's full width.
        fun p(i: Int) = ref[i]?.let { sheet.at(it.first, it.second) } ?: sheet.at(2254.0, 0.0)
        // The right edge of the code region comes from p(24), so it runs to that fallback corner.
        // Its bottom comes from anchor 18's y.
        val codes = Region(p(22), Point(p(24).x, p(22).y), Point(p(24).x, p(18).y), Point(p(22).x, p(18).y))
        sheet.fill(codes, codes.inner(0.1746285714285714, 0.038457544394060024, 0.06342857142857143, 0.1922877219703001),
            10, 3, false, *marks(code))
        val students = Region(p(23), p(22), Point(p(22).x, p(18).y), Point(p(23).x, p(18).y))
        sheet.fill(students, students.inner(0.09017941454202077, 0.038457544394060024, 0.12293437204910292, 0.1922877219703001),
            10, 6, false, *marks(student))
        val part1 = Region(p(21), p(20), p(16), p(17))
        sheet.fill(part1, part1.inner(0.10867637084572442, 0.037033333333333335, 0.18839672353524287, 0.2222), 10, 4, true, *marks(p1))
        val part2 = Region(p(17), p(16), Point(p(16).x, p(13).y), p(13))
        sheet.fill(part2, part2.inner(0.10867637084572442, 0.06399400956166118, 0.18839672353524287, 0.4239963135764068),
            4, 4, true, *marks(p2))
        // Part 3 marks come from the characters of p3, looked up in the alphabet that begins with
        // minus and comma, followed by the digits 0 to 9.
        val part3 = Region(p(13), p(12), p(6), Point(p(13).x, p(6).y))
        sheet.fill(part3, part3.inner(0.12224, 0.03669330867296387, 0.16664, 0.08253517405376841),
            12, 4, true, *marks(p3, "-,0123456789"))
        return sheet.photo(66, 80, turn = false)
    }

    @Test
    fun scansAndGradesAForm13Sheet() {
        val quiz = ScanSheets.quiz(13, 4, 4, 1)
        // Keys: part 1 is 0,1,2,3; part 2 is true,false,true,true; part 3 is "5".
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))
        // Part 1 answers 0,1,2,0 match the key in the first three questions only. Part 2 marks
        // 0,1,0,0 match all four keys if mark 0 is read as true and 1 as false.
        val picture = sheet13("123", "012345", listOf(0, 1, 2, 0), listOf(0, 1, 0, 0), "5")

        val (_, rows) = ScanSheets.scan(quiz, picture)

        // The traced results give "3=0.75" for part 1, "4/4=1.00" for part 2 and "1=0.50" for the
        // matching "5" in part 3.
        assertEquals(listOf("3=0.75", "4/4=1.00", "1=0.50"), rows.map { it.score })
        assertEquals("012345", rows[0].stdCode)
    }
}
