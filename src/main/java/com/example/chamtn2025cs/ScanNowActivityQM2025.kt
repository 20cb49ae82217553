/*
 * quiz.form picks both the frame analyzer and the sheet reader. Form 0 gets the QM 2025 analyzer
 * and MatHandler2025. Every other form gets the KHTN 10 analyzer, and read sends forms 10, 11 and
 * 12 to their own handlers. Each handler is built from quiz, so quiz must already be set when the
 * first frame is read. The results of both packages are copied into utils.AnswerSheetResult, so
 * the base class receives a single type.
 */
package com.example.chamtn2025cs

import android.graphics.Bitmap

import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayQM2025
import com.example.chamtn2025cs.utils_qm2025.AnswerSheetResult
import com.example.chamtn2025cs.utils_qm2025.CameraCloseCallback
import com.example.chamtn2025cs.utils_qm2025.MatHandler2025
import com.example.chamtn2025cs.utils_qm2025.YourLargeImageAnalyzerNewQM2025
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025HSG301010
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025HSG302000
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025KHTN10
import com.example.chamtn2025cs.utils_qm2025_khtn_10.YourLargeImageAnalyzerNewQM2025KHTN10

import org.opencv.core.Mat

import com.example.chamtn2025cs.utils.AnswerSheetResult as ScanResult

/**
 * Scan screen of the portrait QM 2025 sheets: form 0 through MatHandler2025, forms 10, 11 and 12
 * through the KHTN 10 / HSG handlers, chosen by quiz.form.
 */
class ScanNowActivityQM2025 : BaseScanActivity(), CameraCloseCallback {

    /**
     * The handlers are lazy, so a quiz of form 11 builds only MatHandler2025HSG301010 and never
     * creates the other three.
     */
    private val matHandler2025 by lazy { MatHandler2025(this, quiz) }
    private val matHandler2025KHTN10 by lazy { MatHandler2025KHTN10(this, quiz) }
    private val matHandler2025HSG301010 by lazy { MatHandler2025HSG301010(this, quiz) }
    private val matHandler2025HSG302000 by lazy { MatHandler2025HSG302000(this, quiz) }

    override fun setContent() = setContentView(R.layout.activity_scan_now_qm2025)

    // The analyzer crops frames to the view finder, so it is built again once the view is laid out.
    override fun newAnalyzer(onMat: (Mat?) -> Unit) = if (quiz.form == 0) {
        YourLargeImageAnalyzerNewQM2025(this, canvasWidth, canvasHeight, viewFinder, onMat)
    } else {
        YourLargeImageAnalyzerNewQM2025KHTN10(this, canvasWidth, canvasHeight, viewFinder, onMat)
    }

    /**
     * Any form other than these four returns null, whatever the frame holds.
     */
    override fun read(mat: Mat) = when (quiz.form) {
        0 -> matHandler2025.matProcess(mat)?.asScanResult()
        10 -> matHandler2025KHTN10.matProcess(mat)?.asScanResult()
        11 -> matHandler2025HSG301010.matProcess(mat)?.asScanResult()
        12 -> matHandler2025HSG302000.matProcess(mat)?.asScanResult()
        else -> null
    }

    override fun showOnOverlay(sheet: Bitmap?) = findViewById<CornerSquaresOverlayQM2025>(R.id.cornerSquaresOverlay).run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }

    /**
     * Copies the twelve components in order, so the two result types must keep the same order and
     * the same component types.
     */
    private fun AnswerSheetResult.asScanResult() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> ScanResult(a, b, c, d, e, f, g, h, i, j, k, l) }

    /**
     * The same copy for the KHTN 10 package's result type, a separate class with the same simple
     * name.
     */
    private fun com.example.chamtn2025cs.utils_qm2025_khtn_10.AnswerSheetResult.asScanResult() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> ScanResult(a, b, c, d, e, f, g, h, i, j, k, l) }
}
