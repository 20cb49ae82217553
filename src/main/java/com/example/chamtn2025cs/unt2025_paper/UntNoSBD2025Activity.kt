package com.example.chamtn2025cs.unt2025_paper

import android.graphics.Bitmap

import com.example.chamtn2025cs.BaseScanActivity
import com.example.chamtn2025cs.databinding.ActivityUntNosbd2025Binding

import org.opencv.core.Mat

/**
 * Scan screen of form 14 (A4 UNT 2025 without student code), run as UntHor2025Activity runs form 15,
 * through its binding.
 */
class UntNoSBD2025Activity : BaseScanActivity(), CameraCloseCallback {

    private lateinit var binding: ActivityUntNosbd2025Binding
    /**
     * Built on the first read, so it exists only when a frame is handled for form 14.
     */
    private val matHandler by lazy { MatHandlerUntNoSBD2025(this, quiz) }

    override fun setContent() {
        // binding must be set here, before newAnalyzer or showOnOverlay run, or the lateinit
        // access throws.
        binding = ActivityUntNosbd2025Binding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    // The analyzer crops frames to the view finder as laid out when it is built.
    override fun newAnalyzer(onMat: (Mat?) -> Unit) = binding.viewFinder.let {
        // Built before layout, the width and height are both 0.
        YourLargeImageAnalyzerNewUntNoSBD2025(this, it.width, it.height, it, onMat)
    }

    /**
     * Any form other than 14 gives null without running the handler.
     */
    override fun read(mat: Mat) = if (quiz.form == 14) matHandler.matProcess(mat)?.asScanResult() else null

    override fun showOnOverlay(sheet: Bitmap?) = binding.cornerSquaresOverlay.run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }
}
