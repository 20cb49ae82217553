package com.example.chamtn2025cs

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.api.CameraClosable
import com.example.chamtn2025cs.api.CheckScanLimit
import com.example.chamtn2025cs.api.checkScanLimit
import com.example.chamtn2025cs.api.showLimit
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.database.ScoreDB2025
import com.example.chamtn2025cs.database.UserDB
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.other_utils.AnimationForResult
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayQM2025
import com.example.chamtn2025cs.utils.GradeUtils
import com.example.chamtn2025cs.utils_qm2025.AnswerSheetResult
import com.example.chamtn2025cs.utils_qm2025.CameraCloseCallback
import com.example.chamtn2025cs.utils_qm2025.GradeUtils2025
import com.example.chamtn2025cs.utils_qm2025.MatHandler2025
import com.example.chamtn2025cs.utils_qm2025.YourLargeImageAnalyzerNewQM2025
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025HSG301010
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025HSG302000
import com.example.chamtn2025cs.utils_qm2025_khtn_10.MatHandler2025KHTN10
import com.example.chamtn2025cs.utils_qm2025_khtn_10.YourLargeImageAnalyzerNewQM2025KHTN10

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.UUID

import org.opencv.core.Mat

/**
 * Scan screen of the portrait QM 2025 sheets: form 0 through MatHandler2025, forms 10, 11 and 12
 * through the KHTN 10 / HSG handlers, chosen by quiz.form. It runs as ScanNowActivityHorizonQM2025
 * does: a countdown, then the analyzer; two equal reads of a sheet are graded, shown and saved.
 */
class ScanNowActivityQM2025 : AppCompatActivity(), CameraCloseCallback, CheckScanLimit, CameraClosable {

    private lateinit var cornerSquaresOverlay: CornerSquaresOverlayQM2025
    private lateinit var tvWaiting: TextView

    private lateinit var matHandler2025: MatHandler2025
    private lateinit var matHandler2025KHTN10: MatHandler2025KHTN10
    private lateinit var matHandler2025HSG301010: MatHandler2025HSG301010
    private lateinit var matHandler2025HSG302000: MatHandler2025HSG302000

    private lateinit var quiz: Quiz
    private lateinit var viewFinder: PreviewView

    private val CAMERA_REQUEST_CODE = 2
    private var cameraProvider: ProcessCameraProvider? = null

    private var mSpeed: Int = 3
    private var previousResult: AnswerSheetResult? = null
    private var imageResult: Bitmap? = null
    private var answerSheetResult: AnswerSheetResult? = null

    private lateinit var progressBar: ProgressBar
    private lateinit var btnClose: ImageButton
    private lateinit var v_flash: View
    private lateinit var v_flash1: ImageView

    private var canvasHeight = 0
    private var canvasWidth = 0

    private var yourLargeImageAnalyzerNew: ImageAnalysis.Analyzer? = null

    private var mViewScore = false

    init {
        System.loadLibrary("opencv_java4")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_now_qm2025)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        quiz = intent.getSerializableExtra("quiz") as Quiz

        matHandler2025 = MatHandler2025(this, quiz)
        matHandler2025KHTN10 = MatHandler2025KHTN10(this, quiz)
        matHandler2025HSG301010 = MatHandler2025HSG301010(this, quiz)
        matHandler2025HSG302000 = MatHandler2025HSG302000(this, quiz)

        progressBar = findViewById(R.id.progressBar)
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        mSpeed = UserDB.getInstance(this).checkTime()
        mViewScore = UserDB.getInstance(this).viewScore()

        v_flash = findViewById(R.id.v_flash)
        v_flash1 = findViewById(R.id.v_flash1)
        btnClose = findViewById(R.id.btnClose)
        tvWaiting = findViewById(R.id.tvWaiting)
        cornerSquaresOverlay = findViewById(R.id.cornerSquaresOverlay)

        startCountDown()

        viewFinder = findViewById(R.id.viewFinder)
        // The analyzer crops frames to the view finder, so it is built again once the view is laid out.
        viewFinder.post {
            canvasWidth = viewFinder.width
            canvasHeight = viewFinder.height
            setupCamera()
        }
    }

    fun onClose(view: View?) {
        // With the score kept on screen, closing it restarts the pause before the next sheet.
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    private fun saveScore() {
        val image = imageResult!!
        val resultAnswerSheet = answerSheetResult!!
        val studentCode = resultAnswerSheet.studentCodeText
        val result1 = "${resultAnswerSheet.correctP1}=${GradeUtils.roundNumber(resultAnswerSheet.scoreP1)}"
        val result2 = "${resultAnswerSheet.correctP2}=${GradeUtils.roundNumber(resultAnswerSheet.scoreP2)}"
        val result3 = "${resultAnswerSheet.correctP3}=${GradeUtils.roundNumber(resultAnswerSheet.scoreP3)}"

        val quizId = quiz.id
        val quizCodeQ = KeyCodeDB.getInstance(this).getKeyByCode(quizId, resultAnswerSheet.quizCodeText)!!

        // Both ids carry the student code as a prefix when one was read.
        val randomUUID1 = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "${studentCode}-${UUID.randomUUID()}"
        val randomUUID2 = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "${studentCode}-${UUID.randomUUID()}"

        // One row per part (1, 2, 3), "correct=score", all under the same pair of ids.
        listOf(result1, result2, result3).forEachIndexed { i, result ->
            ScoreDB2025.getInstance(this).saveResult(quizId, quizCodeQ, randomUUID1, randomUUID2, result, studentCode, i + 1)
        }
        ReportDB2025.getInstance(this).saveQuestionAnswer(
            quizId, quizCodeQ, randomUUID1, randomUUID2,
            ArrayList(resultAnswerSheet.quizQuestionAnswerList),
            ArrayList(resultAnswerSheet.quizQuestionSelectedAnswerList),
            null, studentCode
        )
        GradeUtils.saveBitmap(this, randomUUID2, image)
    }

    private fun flash() {
        v_flash.animate()
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    super.onAnimationEnd(animator)
                    v_flash.visibility = View.GONE
                }

                override fun onAnimationStart(p0: Animator) {
                    super.onAnimationStart(p0)
                    v_flash.visibility = View.VISIBLE
                }
            })
            .setDuration(200)
            .start()
    }

    private fun resetPreview() {
        cornerSquaresOverlay.clear()
        cornerSquaresOverlay.showSquares()
        btnClose.visibility = View.GONE
        setupCamera()
    }

    private fun stop(answerSheetResult: AnswerSheetResult) {
        // An unknown quiz code keeps the camera running and saves nothing.
        KeyCodeDB.getInstance(this).getKeyByCode(quiz.id, answerSheetResult.quizCodeText) ?: run {
            Log.e("VIET.", answerSheetResult.quizCodeText)
            return
        }
        closeCamera()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        }

        val image = answerSheetResult.processedImage
        val mark = GradeUtils2025.roundNumber(answerSheetResult.scoreP1 + answerSheetResult.scoreP2 + answerSheetResult.scoreP3)
        imageResult = image
        this.answerSheetResult = answerSheetResult

        runOnUiThread {
            saveScore()
            if (mViewScore) {
                cornerSquaresOverlay.clear()
                cornerSquaresOverlay.setBitmap(image)
                btnClose.visibility = View.VISIBLE
            } else {
                onClose(null)
                startCountDown()
                AnimationForResult().flashWithImageAndRotate(
                    this, v_flash1, findViewById<FrameLayout>(R.id.squaresOverlayContainer), image, "✅ $mark"
                )
            }
        }
    }

    private fun startCountDown() {
        // The pause between scans: analysis is bound again when the bar runs out.
        val totalTime = mSpeed * 1000
        progressBar.apply {
            max = totalTime
            progress = totalTime
            visibility = View.VISIBLE
        }
        object : CountDownTimer(totalTime.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                progressBar.progress = millisUntilFinished.toInt()
            }

            override fun onFinish() {
                progressBar.visibility = View.GONE
                initializeImageAnalysisAndStart()
            }
        }.start()
    }

    private fun initializeImageAnalysisAndStart() {
        if (yourLargeImageAnalyzerNew == null) {
            setupCamera()
        }
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).build()
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), yourLargeImageAnalyzerNew!!)

        Observable.timer(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis) },
                { error -> Log.e("CAMERA", "Error in focusObservable", error) }
            )
    }

    private fun setupCamera() {
        cornerSquaresOverlay.visibility = View.VISIBLE
        val onMatAvailable: (Mat) -> Unit = { mat ->
            val result = when (quiz.form) {
                0 -> matHandler2025.matProcess(mat)
                10 -> matHandler2025KHTN10.matProcess(mat)?.asQM2025()
                11 -> matHandler2025HSG301010.matProcess(mat)?.asQM2025()
                12 -> matHandler2025HSG302000.matProcess(mat)?.asQM2025()
                else -> null
            }
            if (result != null) {
                // A sheet is taken on the second read in a row that agrees with the first.
                val preResult = previousResult
                if (preResult != null && compareAnswerSheetResults(preResult, result)) {
                    tvWaiting.visibility = View.GONE
                    stop(result)
                    checkScanLimit()
                    previousResult = null
                } else {
                    previousResult = result
                }
            } else {
                tvWaiting.visibility = View.VISIBLE
                tvWaiting.text = getString(R.string.key_code_not_found)
            }
        }
        yourLargeImageAnalyzerNew = if (quiz.form == 0) {
            YourLargeImageAnalyzerNewQM2025(this, canvasWidth, canvasHeight, viewFinder, onMatAvailable)
        } else {
            YourLargeImageAnalyzerNewQM2025KHTN10(this, canvasWidth, canvasHeight, viewFinder, onMatAvailable)
        }
        startCameraQuiz()
    }

    private fun com.example.chamtn2025cs.utils_qm2025_khtn_10.AnswerSheetResult.asQM2025() =
        let { (a, b, c, d, e, f, g, h, i, j, k, l) -> AnswerSheetResult(a, b, c, d, e, f, g, h, i, j, k, l) }

    private fun compareAnswerSheetResults(result1: AnswerSheetResult, result2: AnswerSheetResult): Boolean {
        // Every field but the image must agree.
        return result1.copy(processedImage = result2.processedImage) == result2
    }

    private fun startCameraQuiz() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            {
                cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider!!)
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewFinder.surfaceProvider)
        // unbindAll also stops analysis until the countdown binds it again.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera()
        }
    }

    override fun closeCamera() {
        cameraProvider?.unbindAll()
        cameraProvider = null
        viewFinder.background = ColorDrawable(Color.BLACK)
    }

    override fun onPause() {
        super.onPause()
        closeCamera()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else {
            setupCamera()
        }
    }

    override val isPaidAccount: Boolean
        get() = ApiProvider.getInstance(this).isPaidAccount()

    override fun checkScanLimit() {
        checkScanLimit(this, this)
    }

    override fun showLimit() {
        showLimit(this, this)
    }

    override fun resetDataWhenLimit() {
        closeCamera()
    }
}
