package com.example.chamtn2025cs

import android.graphics.Bitmap

import com.example.chamtn2025cs.databinding.ActivityQm2025OttlnBinding
import com.example.chamtn2025cs.utils_qm2025_ot_tln.AnswerSheetResult
import com.example.chamtn2025cs.utils_qm2025_ot_tln.CameraCloseCallback
import com.example.chamtn2025cs.utils_qm2025_ot_tln.MatHandlerQM2025OTTLN
import com.example.chamtn2025cs.utils_qm2025_ot_tln.YourLargeImageAnalyzerNewQM2025OTTLN

import org.opencv.core.Mat

import com.example.chamtn2025cs.utils.AnswerSheetResult as ScanResult

/**
 * Scan screen of form 16 (QM 2025 part III, quiz code "000"), run as UntHor2025Activity runs form 15,
 * through its binding.
 */
class QM2025OTTLNActivity : BaseScanActivity(), CameraCloseCallback {

    private lateinit var binding: ActivityQm2025OttlnBinding
    /**
     * Built on the first read rather than with the activity, so quiz is read only once a frame is
     * handled.
     */
    private val matHandler by lazy { MatHandlerQM2025OTTLN(this, quiz) }

    override fun setContent() {
        binding = ActivityQm2025OttlnBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    // The analyzer sizes its anchor boxes from the view finder as laid out when it is built.
    override fun newAnalyzer(onMat: (Mat?) -> Unit) =
        YourLargeImageAnalyzerNewQM2025OTTLN(this, binding.viewFinder.width, binding.viewFinder.height, onMat)

    /**
     * Any form other than 16 returns null without building or running the handler.
     */
    override fun read(mat: Mat) = if (quiz.form == 16) matHandler.matProcess(mat)?.asScanResult() else null

    override fun showOnOverlay(sheet: Bitmap?) = binding.cornerSquaresOverlay.run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }

    /**
     * Copies the twelve components in declaration order, so both result types must keep the same
     * order and types.
     */
    private fun AnswerSheetResult.asScanResult() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> ScanResult(a, b, c, d, e, f, g, h, i, j, k, l) }
}
