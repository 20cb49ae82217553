/*
 * Runs the TNMK 2025 pipeline for form 1. The analyzer gets the canvas size and the view finder
 * and hands Mats to its callback. read passes each Mat to MatHandlerTNMK2025 and copies its result
 * into the shared AnswerSheetResult type.
 */
package com.example.chamtn2025cs

import android.graphics.Bitmap

import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayTNMK2025
import com.example.chamtn2025cs.utils_tnmk2025.AnswerSheetResult
import com.example.chamtn2025cs.utils_tnmk2025.CameraCloseCallback
import com.example.chamtn2025cs.utils_tnmk2025.MatHandlerTNMK2025
import com.example.chamtn2025cs.utils_tnmk2025.YourLargeImageAnalyzerNewTNMK2025

import org.opencv.core.Mat

import com.example.chamtn2025cs.utils.AnswerSheetResult as ScanResult

/**
 * Scan screen of form 1 (TNMK 2025) through MatHandlerTNMK2025. With permission already granted,
 * the camera is set up again once the view finder is laid out.
 */
class ScanNowActivityTNMK2025 : BaseScanActivity(), CameraCloseCallback {

    private val matHandler by lazy { MatHandlerTNMK2025(this, quiz) }

    override val askCameraAfterLayout = true

    override fun setContent() = setContentView(R.layout.activity_scan_now_tnmk2025)

    override fun newAnalyzer(onMat: (Mat?) -> Unit) =
        YourLargeImageAnalyzerNewTNMK2025(this, canvasWidth, canvasHeight, viewFinder, onMat)

    /**
     * A quiz of any other form reads nothing here, even when the frame shows a TNMK sheet.
     */
    override fun read(mat: Mat) = if (quiz.form == 1) matHandler.matProcess(mat)?.asScanResult() else null

    override fun showOnOverlay(sheet: Bitmap?) = findViewById<CornerSquaresOverlayTNMK2025>(R.id.cornerSquaresOverlay).run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }

    /**
     * Copies the twelve components in order, so both result types must keep the same order and the
     * same component types.
     */
    private fun AnswerSheetResult.asScanResult() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> ScanResult(a, b, c, d, e, f, g, h, i, j, k, l) }
}
