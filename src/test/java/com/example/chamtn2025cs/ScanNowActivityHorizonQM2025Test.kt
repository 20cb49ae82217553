/*
 * Builds synthetic photos of horizontal answer sheets for forms 6 to 9 and checks scanning,
 * grading, resuming after leaving, an unknown code and the free-scan limit. Each sheet builder
 * places anchor marks at the template positions listed for its form's handler, maps them into the
 * photo with Sheet.at, and fills bubble grids inside regions spanned by those anchors. Each grid
 * is set back from its region's edges by inset fractions, and each pair passed to fill is (row,
 * column). ScanSheets builds the quiz and key, runs the scan and returns the activity with its
 * score rows. The tests compare those rows with what the marks against the key should give.
 */
package com.example.chamtn2025cs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.example.chamtn2025cs.active_account.ActiveAccountActivity
import com.example.chamtn2025cs.api.ApiProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanNowActivityHorizonQM2025Test {
    /**
     * Form 6's 20 anchors in template pixels; pt(i) below counts them from 1.
     */
    private val anchors = listOf(
        654.0 to 26.0, 770.0 to 26.0, 885.0 to 26.0, 1001.0 to 26.0,
        292.0 to 237.0, 424.0 to 237.0, 540.0 to 237.0, 654.0 to 237.0, 770.0 to 237.0, 885.0 to 237.0, 1001.0 to 237.0,
        106.0 to 259.0, 109.0 to 501.0,
        292.0 to 523.0, 424.0 to 523.0, 540.0 to 523.0, 654.0 to 523.0, 770.0 to 523.0, 885.0 to 523.0, 1001.0 to 523.0
    )

    /** A form-6 (QM 2025 Toán) sheet from MatHandlerQM6Horizon2025's anchors and its readers' grids. */
    private fun sheet6(code: String, student: String, p1: List<Int>, p2: List<Int>, p3: String): String {
        val sheet = Sheet(1344, 680, 1127.0, 544.0)
        sheet.anchors(*anchors.toTypedArray())
        val p = anchors.map { sheet.at(it.first, it.second) }
        fun pt(i: Int) = p[i - 1]
        // The quiz code region runs from the left edge (x = 0) across to anchors 12 and 13.
        val quizCode = Region(Point(0.0, pt(12).y), pt(12), pt(13), Point(0.0, pt(13).y))
        with(quizCode) {
            // A fixed 30 pixels are skipped before the proportional left inset, and the same 30
            // are left out of the width the right inset scales with.
            val sx = 30 + (w - 30) * 0.11604714415231189
            // Code digit d in column c fills row d of 10 in column c of 3.
            sheet.fill(this, doubleArrayOf(sx, h * 0.0454545, w - sx - (w - 30) * 0.24932003626473256, h * 0.9090909),
                10, 3, false, *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        }
        with(Region(pt(12), Point(pt(5).x, pt(12).y), Point(pt(14).x, pt(13).y), pt(13))) {
            sheet.fill(this, doubleArrayOf(w * 0.0596026, h * 0.0454545, w * (1 - 0.0596026 - 0.2119205), h * 0.9090909),
                10, 6, false, *student.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        }
        // Part I: question q fills row q of 12, in answer column a of 4.
        with(Region(pt(5), pt(6), pt(15), pt(14))) {
            sheet.fill(this, doubleArrayOf(w * 0.1018519, h * 0.0384615, w * (1 - 0.1018519 - 0.2314815), h * 0.9230769),
                12, 4, true, *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        }
        // Part II: statement r fills row r of 4 in one of 2 columns; the graded results show
        // column 0 is read as true and column 1 as false.
        with(Region(pt(1), pt(2), pt(9), pt(8))) {
            val x = 2.94 / 25.13 * w
            sheet.fill(this, doubleArrayOf(x, h * 0.1806888, w - x - 12.56 / 25.13 * w, h * (1 - 0.1806888 - 0.3999564)),
                4, 2, true, *p2.mapIndexed { r, a -> r to a }.toTypedArray())
        }
        with(Region(pt(6), pt(7), pt(16), pt(15))) {
            val x = 2.94 / 25.13 * w
            sheet.fill(this, doubleArrayOf(x, h * 0.0470024, w - 2 * x, h * (1 - 2 * 0.0470024)),
                12, 4, true, *p3.mapIndexed { c, ch -> "-,0123456789".indexOf(ch) to c }.toTypedArray())
        }
        return sheet.photo(190, 40)
    }

    /** A form-7 (QM 2025 Lý, Hóa, Sinh, Địa) sheet from MatHandlerQM7Horizon2025's anchors: quiz code, part 1 row 1, part 2 block 1. */
    private fun sheet7(code: String, p1: List<Int>, p2: List<Int>): String {
        // Form 7's 21 anchors in template pixels; the regions below index them from 0.
        val sheet = Sheet(1344, 680, 2362.0, 1142.0)
        val ref = listOf(2103.0 to 1101.0, 1861.0 to 1101.0, 1618.0 to 1101.0, 1376.0 to 1101.0, 1133.0 to 1101.0,
            891.0 to 1101.0, 612.0 to 1101.0, 228.0 to 1055.0, 612.0 to 637.0, 223.0 to 544.0, 2103.0 to 498.0,
            1861.0 to 498.0, 1618.0 to 498.0, 1376.0 to 498.0, 1133.0 to 498.0, 891.0 to 498.0, 612.0 to 172.0,
            2103.0 to 55.0, 1861.0 to 55.0, 1618.0 to 55.0, 1376.0 to 55.0)
        sheet.anchors(*ref.toTypedArray())
        val p = ref.map { sheet.at(it.first, it.second) }
        with(Region(Point(0.0, p[9].y), p[9], p[7], Point(0.0, p[7].y))) {
            val sx = 30 + (w - 30) * 0.11604714415231189
            sheet.fill(this, doubleArrayOf(sx, h * 0.0454545, w - sx - (w - 30) * 0.24932003626473256, h * 0.9090909),
                10, 3, false, *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        }
        with(Region(p[16], Point(p[15].x, p[16].y), Point(p[15].x, p[8].y), p[8])) {
            sheet.fill(this, doubleArrayOf(w * 4.4 / 43.2, h / 26, w * (1 - 4.4 / 43.2 - 0.2314815), h * 12 / 13),
                9, 4, true, *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        }
        with(Region(p[20], p[19], p[12], p[13])) {
            val x = 2.94 / 25.13 * w
            sheet.fill(this, doubleArrayOf(x, h * 0.1806888, w - x - 12.56 / 25.13 * w, h * (1 - 0.1806888 - 0.3999564)),
                4, 2, true, *p2.mapIndexed { r, a -> r to a }.toTypedArray())
        }
        return sheet.photo(190, 40)
    }

    @Test
    fun scansAndGradesAForm7Sheet() {
        val quiz = ScanSheets.quiz(7, 2, 4, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "321", listOf(2, 3), listOf(false, true, false, true), emptyList())

        val (_, rows) = ScanSheets.scan(quiz, sheet7("321", listOf(2, 1), listOf(1, 0, 1, 1)))

        assertEquals(listOf("1=0.25", "3/4=0.50", "0=0.00"), rows.map { it.score })
    }

    /** A form-9 (QM 2025 Ngoại ngữ) sheet from MatHandlerQM9Horizon2025's anchors: quiz code and part 1 block 1. */
    private fun sheet9(code: String, p1: List<Int>): String {
        val sheet = Sheet(1344, 680, 2238.0, 1082.0)
        val ref = listOf(91.0 to 381.0, 401.0 to 381.0, 905.0 to 381.0, 1235.0 to 381.0, 1564.0 to 381.0,
            1894.0 to 381.0, 401.0 to 1020.0, 905.0 to 1020.0, 1235.0 to 1020.0, 1564.0 to 1020.0, 1894.0 to 1020.0)
        sheet.anchors(*ref.toTypedArray())
        val p = ref.map { sheet.at(it.first, it.second) }
        with(Region(p[0], p[1], p[6], Point(p[0].x, p[6].y))) {
            sheet.fill(this, doubleArrayOf(w * 0.1145833, h * 0.0454545, w * (1 - 0.1145833 - 0.3229167), h * 0.9090909),
                10, 3, false, *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        }
        with(Region(p[2], p[3], p[8], p[7])) {
            sheet.fill(this, doubleArrayOf(w * 2.75 / 25.5, h / 26, w * (1 - 7.5 / 25.5), h * 12 / 13),
                10, 4, true, *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        }
        return sheet.photo(190, 40)
    }

    @Test
    fun scansAndGradesAForm9Sheet() {
        // Key 3, 2, 1, 0 against marks 3, 2, 1, 1 gives three right, 3 × 0.25 = 0.75.
        val quiz = ScanSheets.quiz(9, 4, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "042", listOf(3, 2, 1, 0), emptyList(), emptyList())

        val (_, rows) = ScanSheets.scan(quiz, sheet9("042", listOf(3, 2, 1, 1)))

        assertEquals("3=0.75", rows[0].score)
    }

    /** A form-8 (QM 2025 Sử, Tin, Công nghệ, GDPL) sheet from MatHandlerQM8Horizon2025's anchors: quiz code and part 1 block 1. */
    private fun sheet8(code: String, p1: List<Int>): String {
        val sheet = Sheet(1344, 680, 2248.0, 1086.0)
        val ref = listOf(807.0 to 372.0, 1101.0 to 372.0, 1453.0 to 435.0, 1873.0 to 435.0, 81.0 to 475.0,
            358.0 to 475.0, 1453.0 to 694.0, 1873.0 to 694.0, 358.0 to 1046.0, 807.0 to 1046.0, 1101.0 to 1046.0,
            1453.0 to 1046.0, 1873.0 to 1046.0)
        sheet.anchors(*ref.toTypedArray())
        val p = ref.map { sheet.at(it.first, it.second) }
        with(Region(p[4], p[5], p[8], Point(p[4].x, p[8].y))) {
            sheet.fill(this, doubleArrayOf(w * 0.1145833, h * 0.0454545, w * (1 - 0.1145833 - 0.3229167), h * 0.9090909),
                10, 3, false, *code.mapIndexed { c, d -> d.digitToInt() to c }.toTypedArray())
        }
        with(Region(p[0], p[1], p[10], p[9])) {
            sheet.fill(this, doubleArrayOf(w * 2.75 / 25.5, h / 26, w * (1 - 7.5 / 25.5), h * 12 / 13),
                12, 4, true, *p1.mapIndexed { q, a -> q to a }.toTypedArray())
        }
        return sheet.photo(190, 40)
    }

    @Test
    fun scansAndGradesAForm8Sheet() {
        // Key 1, 1, 1 against marks 1, 1, 2 gives two right, 2 × 0.25 = 0.50.
        val quiz = ScanSheets.quiz(8, 3, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "507", listOf(1, 1, 1), emptyList(), emptyList())

        val (_, rows) = ScanSheets.scan(quiz, sheet8("507", listOf(1, 1, 2)))

        assertEquals("2=0.50", rows[0].score)
    }

    @Test
    fun scansAndGradesAForm6Sheet() {
        // Part I: 0, 1, 2, 0 against 0, 1, 2, 3 gives three right, 0.75. Part II: all four
        // statements match, 1.00. Part III: 5 matches, 0.50. The student code 012345 is read back
        // from its six columns.
        val quiz = ScanSheets.quiz(6, 4, 4, 1)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), listOf(true, false, true, true), listOf("5"))
        val picture = sheet6("123", "012345", listOf(0, 1, 2, 0), listOf(0, 1, 0, 0), "5")

        val (activity, rows) = ScanSheets.scan(quiz, picture)

        assertEquals(listOf("3=0.75", "4/4=1.00", "1=0.50"), rows.map { it.score })
        assertEquals("012345", rows[0].stdCode)
        assertTrue(File(activity.filesDir, "QuizMarker2025/${rows[0].nameStudent}.png").exists())
    }

    @Test
    fun scanningGoesOnAfterTheScreenIsLeftAndReopened() {
        val quiz = ScanSheets.quiz(6, 4, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), emptyList(), emptyList())

        // leaveAndReturn makes the scan leave the screen and reopen it, and the sheet must still
        // be graded in full.
        val (_, rows) = ScanSheets.scan(quiz, sheet6("123", "", listOf(0, 1, 2, 3), emptyList(), ""), leaveAndReturn = true)

        assertEquals("4=1.00", rows[0].score)
    }

    @Test
    fun aSheetWithAnUnknownQuizCodeIsNotSaved() {
        // Code 456 has no key under form 6, so the waiting label shows the quiz-code-not-found
        // message.
        val waiting = ScanSheets.scanUnknownCode(6, sheet6("456", "", listOf(0, 1, 2, 3), emptyList(), ""))

        assertEquals(View.VISIBLE, waiting.visibility)
        assertEquals("Không tìm thấy mã đề", waiting.text.toString())
    }

    @Test
    fun theLastFreeScanClosesTheCameraAndOffersTheUpgrade() {
        // The backend account is given a count of one, and the single scan uses it up, leaving
        // userInfo's count at 0.
        BackendServer.setAccount(ScanSheets.signIn("scan-quota@example.com"), count = 1)
        val quiz = ScanSheets.quiz(6, 4, 0, 0, hasStdCode = 0)
        ScanSheets.keys(quiz, "123", listOf(0, 1, 2, 3), emptyList(), emptyList())

        val (activity, rows) = ScanSheets.scan(quiz, sheet6("123", "", listOf(0, 1, 2, 3), emptyList(), ""))
        // The upgrade dialog shows only after the scan's work finishes, so the looper runs until
        // the latest dialog is showing.
        ScanSheets.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals("4=1.00", rows[0].score)
        assertEquals(0, ApiProvider.getInstance(activity).userInfo!!.count)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the dialog starts ActiveAccountActivity and finishes the scan screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActiveAccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
