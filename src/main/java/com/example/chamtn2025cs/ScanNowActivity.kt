package com.example.chamtn2025cs

import android.content.Intent
import android.graphics.Bitmap

import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlay
import com.example.chamtn2025cs.utils.CameraCloseCallback
import com.example.chamtn2025cs.utils.MatHandler
import com.example.chamtn2025cs.utils.YourLargeImageAnalyzerNew

import org.opencv.core.Mat

/**
 * Scan screen of form 2 through MatHandler, and the main menu's "scan now". With permission
 * already granted, the camera is set up again once the view finder is laid out.
 */
class ScanNowActivity : BaseScanActivity(), CameraCloseCallback {

    /**
     * Built on the first read, so it exists only when a frame is handled for form 2.
     */
    private val matHandler by lazy { MatHandler(this, quiz) }

    /**
     * Also set up once the view finder has its size, since the analyzer takes canvasWidth and
     * canvasHeight.
     */
    override val askCameraAfterLayout = true

    // The main menu's "scan now" comes without a quiz: the user picks one, whose form then
    // opens its own scan screen.
    override fun readQuiz(): Quiz? = intent.getSerializableExtra("quiz") as Quiz? ?: run {
        // With no quiz extra this screen opens the quiz list and closes itself.
        startActivity(Intent(this, ExamListActivity::class.java))
        finish()
        null
    }

    override fun setContent() = setContentView(R.layout.activity_scan_now)

    override fun newAnalyzer(onMat: (Mat?) -> Unit) = YourLargeImageAnalyzerNew(this, canvasWidth, canvasHeight, onMat)

    /**
     * Any form other than 2 gives null without running the handler.
     */
    override fun read(mat: Mat) = if (quiz.form == 2) matHandler.matProcess(mat) else null

    override fun showOnOverlay(sheet: Bitmap?) = findViewById<CornerSquaresOverlay>(R.id.cornerSquaresOverlay).run {
        clear()
        if (sheet == null) showSquares() else setBitmap(sheet)
    }
}
