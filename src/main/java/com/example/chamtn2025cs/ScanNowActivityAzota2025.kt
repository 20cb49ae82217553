package com.example.chamtn2025cs

import android.graphics.Bitmap

import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayAzota2025
import com.example.chamtn2025cs.utils_azota2025.AnswerSheetResult
import com.example.chamtn2025cs.utils_azota2025.MatHandlerA5Azota2025
import com.example.chamtn2025cs.utils_azota2025.MatHandlerAzota2025
import com.example.chamtn2025cs.utils_azota2025.MatHandlerWriteAzota2025
import com.example.chamtn2025cs.utils_azota2025.YourLargeImageAnalyzerNewAzota2025

import org.opencv.core.Mat

import com.example.chamtn2025cs.utils.AnswerSheetResult as ScanResult

/**
 * Scan screen of the Azota sheets: form 3 (A4), 4 (A5) and 5 (A4 with written answers), chosen by
 * quiz.form. The analyzer finds the page by its outline. onResume sets the camera up only once the
 * view finder has been laid out.
 */
class ScanNowActivityAzota2025 : BaseScanActivity() {

    /**
     * Each handler is built only when its form is first read, so only the one in use is ever
     * created.
     */
    private val matHandlerAzota by lazy { MatHandlerAzota2025(this, quiz) }
    private val matHandlerA5Azota by lazy { MatHandlerA5Azota2025(this, quiz) }
    private val matHandlerWriteAzota by lazy { MatHandlerWriteAzota2025(this, quiz) }

    override val setupBeforeLayout = false

    override fun setContent() = setContentView(R.layout.activity_scan_now_azota2025)

    override fun newAnalyzer(onMat: (Mat?) -> Unit) = YourLargeImageAnalyzerNewAzota2025(this, canvasWidth, canvasHeight, onMat)

    /**
     * Forms other than 3, 4 and 5 give null and build no handler.
     */
    override fun read(mat: Mat) = when (quiz.form) {
        3 -> matHandlerAzota.matProcess(mat)
        4 -> matHandlerA5Azota.matProcess(mat)
        5 -> matHandlerWriteAzota.matProcess(mat)
        else -> null
    }?.asScanResult()

    override fun showOnOverlay(sheet: Bitmap?) = findViewById<CornerSquaresOverlayAzota2025>(R.id.cornerSquaresOverlay).run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }

    /**
     * Copies the twelve components in declaration order; both result types must keep the same
     * order and types.
     */
    private fun AnswerSheetResult.asScanResult() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> ScanResult(a, b, c, d, e, f, g, h, i, j, k, l) }
}
