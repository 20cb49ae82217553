/*
 * Builds a synthetic picture of a form-14 answer sheet, which has no student code area, and checks
 * grading and the handling of an unregistered quiz code. sheet14 draws the anchors from a fixed
 * map and derives the code area and three answer parts from them. It fills bubbles through marks
 * and returns the photo string that ScanSheets.scan or scanUnknownCode reads.
 */
package com.example.chamtn2025cs

import android.view.View
import com.example.chamtn2025cs.ScanSheets.marks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UntNoSBD2025ActivityTest {

    /** A form-14 (UNT 2025, no student code) sheet from MatHandlerUntNoSBD2025's anchors and its readers' grids. */
    private fun sheet14(code: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = Sheet(936, 1120, 2254.0, 2762.0, 60.0)
        val ref = mapOf(2 to (1924.0 to 2745.0), 3 to (1549.0 to 2745.0), 4 to (1174.0 to 2745.0),
            5 to (799.0 to 2745.0), 6 to (424.0 to 2745.0), 8 to (1924.0 to 1829.0), 9 to (1549.0 to 1829.0),
            10 to (1174.0 to 1829.0), 11 to (799.0 to 1829.0), 12 to (424.0 to 1829.0), 13 to (49.0 to 1829.0),
            14 to (1770.0 to 1324.0), 15 to (1195.0 to 1324.0), 16 to (624.0 to 1324.0), 17 to (49.0 to 1324.0),
            18 to (1816.0 to 441.0), 19 to (1333.0 to 441.0), 20 to (849.0 to 441.0), 21 to (366.0 to 441.0),
            22 to (53.0 to 441.0))
        sheet.anchors(*ref.values.toTypedArray())
        // getValue throws for any index not in ref, so every region corner here must be one of the
        // listed anchors.
        fun p(i: Int) = ref.getValue(i).let { sheet.at(it.first, it.second) }
        // The quiz code area sits between anchors 22 and 21, where form 13 has its student code.
        val codes = Region(p(22), p(21), Point(p(21).x, p(17).y), p(17))
        sheet.fill(codes, codes.inner(0.1466833061342037, 0.03773264502105692, 0.2133051742344245, 0.2075465290042114),
            10, 3, false, *marks(code))
        val part1 = Region(p(21), p(20), Point(p(20).x, p(16).y), Point(p(21).x, p(16).y))
        sheet.fill(part1, part1.inner(0.1120973248091366, 0.03773264502105692, 0.12929054683135743, 0.2075465290042114),
            10, 4, true, *marks(p1))
        val part2 = Region(p(17), p(16), Point(p(16).x, p(13).y), p(13))
        sheet.fill(part2, part2.inner(0.10867637084572442, 0.06610734261573248, 0.18839672353524287, 0.4049149113411876),
            4, 4, true, *marks(p2))
        val part3 = Region(p(13), p(12), p(6), Point(p(13).x, p(6).y))
        sheet.fill(part3, part3.inner(0.12224, 0.03635947113496531, 0.16664, 0.09088231443906271),
            12, 4, true, *marks(p3, "-,0123456789"))
        return sheet.photo(70, 74, turn = false)
    }

    @Test
    fun scansAndGradesAForm14Sheet() {
        // hasStdCode = 0 tells the quiz that this form carries no student code.
        val quiz = ScanSheets.quiz(14, 4, 4, 1, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))
        // Part 2 marks 0,1,0,1 differ from the key true,false,true,true only in the last
        // statement.
        val picture = sheet14("123", listOf(0, 1, 2, 0), listOf(0, 1, 0, 1), "5")

        val (_, rows) = ScanSheets.scan(quiz, picture)

        // Three of four part-2 statements right gives "3/4=0.50", where all four right gave 1.00
        // on the other forms.
        assertEquals(listOf("3=0.75", "3/4=0.50", "1=0.50"), rows.map { it.score })
    }

    @Test
    fun aSheetWithAnUnknownQuizCodeIsNotSaved() {
        // The sheet carries quiz code "456" and is scanned through scanUnknownCode, which returns
        // the view that holds the waiting message.
        val waiting = ScanSheets.scanUnknownCode(14, sheet14("456", listOf(0, 1, 2, 3), emptyList(), ""))

        assertEquals(View.VISIBLE, waiting.visibility)
        // The visible text must be the "quiz code not found" message instead of a saved result.
        assertEquals("Không tìm thấy mã đề", waiting.text.toString())
    }
}
