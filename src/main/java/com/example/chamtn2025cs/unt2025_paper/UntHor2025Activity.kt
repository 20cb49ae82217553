/*
 * Runs a camera loop that grades answer sheets for the loaded quiz and stores their scores. A
 * countdown set by the user's speed setting controls when scanning starts: when it ends, an
 * ImageAnalysis use case is bound next to the preview, and each frame goes through
 * MatHandlerUntHor2025, but only for quiz form 15. A sheet is accepted only after two frames in a
 * row give equal results; then the camera closes, scores, answer report and image are saved, and
 * the scan limit is checked. With score viewing on, the result stays on screen until the user taps
 * close; otherwise an animation plays and the next countdown starts at once. Pausing closes the
 * camera but remembers whether scanning was on, so resuming can start the countdown again.
 */
package com.example.chamtn2025cs.unt2025_paper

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

import com.example.chamtn2025cs.R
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
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayUntHor2025
import com.example.chamtn2025cs.utils.GradeUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.opencv.core.Mat

/**
 * Implements the camera-close and scan-limit callbacks, so the shared api helpers can stop
 * scanning through closeCamera when the limit is reached.
 */
class UntHor2025Activity : AppCompatActivity(), CameraCloseCallback, CheckScanLimit, CameraClosable {

    private lateinit var btnClose: ImageButton
    private lateinit var tvWaiting: TextView
    private lateinit var cornerSquaresOverlay: CornerSquaresOverlayUntHor2025

    private lateinit var yourLargeImageAnalyzerNew: YourLargeImageAnalyzerNewUntHor2025

    /**
     * Set true as soon as the provider is requested, before binding finishes, and false in
     * closeCamera.
     */
    private var isCameraActive = false

    // Set when a countdown re-binds analysis. closeCamera clears it after a saved sheet or at the
    // scan limit; onPause keeps it, so onResume starts scanning again only where it was on.
    private var isCountDownFinished = false

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0

    /**
     * Countdown length in seconds before analysis is bound; onCreate replaces the default with the
     * UserDB value, so 3 gives a 3000 ms countdown.
     */
    private var mSpeed: Int = 3 // tốc độ quét mã đề

    private lateinit var matHandler: MatHandlerUntHor2025

    private lateinit var viewFinder: PreviewView
    private lateinit var quiz: Quiz

    /**
     * When true, each graded sheet stays shown until onClose or onCorrect is tapped; when false,
     * the loop restarts by itself after saving.
     */
    private var mViewScore: Boolean = false
    private lateinit var progressBar: ProgressBar
    private lateinit var v_flash1: ImageView

    init {
        // Loads the OpenCV native library when each instance is built, before MatHandlerUntHor2025
        // or any Mat is used.
        System.loadLibrary("opencv_java4")
    }

    companion object {
        private const val TAG = "UntHor2025Activity"
    }

    /**
     * Result from the last frame that produced one; frames with no result leave it unchanged, and
     * it is cleared once a sheet is accepted.
     */
    private var previousResult: AnswerSheetResult? = null
    /**
     * Handed from stop to saveScore; saveScore force-unwraps this and answerSheetResult, so it
     * must run only after stop has set both.
     */
    private var imageResult: Bitmap? = null
    private var answerSheetResult: AnswerSheetResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unt_hor_2025)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Initialize Dependencies
        quiz = intent.getSerializableExtra("quiz") as Quiz

        matHandler = MatHandlerUntHor2025(this, quiz)

        progressBar = findViewById(R.id.progressBar)
        // Tint the progress bar
        val drawable = progressBar.progressDrawable
        // MULTIPLY tints the progress drawable with the primary colour.
        drawable.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPrimary),
            android.graphics.PorterDuff.Mode.MULTIPLY
        )

        mSpeed = UserDB.getInstance(this).checkTime()
        mViewScore = UserDB.getInstance(this).viewScore()
        v_flash = findViewById(R.id.v_flash)
        v_flash1 = findViewById(R.id.v_flash1)

        // Initialize Views
        btnClose = findViewById(R.id.btnClose)
        tvWaiting = findViewById(R.id.tvWaiting)
        cornerSquaresOverlay = findViewById(R.id.cornerSquaresOverlay)

        // The countdown starts before the camera exists; its end binds analysis once
        // cameraProvider is ready.
        startCountDown()
        // Setup Camera
        viewFinder = findViewById(R.id.viewFinder)
        // Posted so the view has been laid out and its width and height are real when the analyzer
        // is sized.
        viewFinder.post {
            canvasWidth = viewFinder.width
            canvasHeight = viewFinder.height

            setupCamera()

            // A grant given later goes through onRequestPermissionsResult, which sets the camera
            // up again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
            } else {
                setupCamera()
            }
        }
    }

    /**
     * Resumes scanning after a shown result: in view-score mode it restarts the countdown and
     * flashes, and in both modes it resets the overlay and rebinds only the preview, so analysis
     * waits for the next countdown to end.
     */
    fun onClose(view: View?) {
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    /**
     * Does the same as onClose.
     */
    fun onCorrect(view: View?) {
        if(mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    private lateinit var v_flash: View

    /**
     * Writes one accepted sheet: three part rows to ScoreDB2025, numbered 1 to 3, the per-question
     * answers to ReportDB2025, and the image file, all tied together by one session and one image
     * label.
     */
    private fun saveScore() {
        val mBitmap = imageResult!!
        val mAnswerSheetResult = answerSheetResult!!
        val quizCode = mAnswerSheetResult.quizCodeText
        val studentCode: String = mAnswerSheetResult.studentCodeText

        // Handle Part One
        val correctPartOne = mAnswerSheetResult.correctP1
        val scorePartOneRounded = GradeUtils.roundNumber(mAnswerSheetResult.scoreP1)
        // Stored as "correct=score", so 8 correct gives "8=" followed by the rounded part score.
        val resultPartOne = "$correctPartOne=$scorePartOneRounded"

        // Handle Part Two
        val correctPartTwo = mAnswerSheetResult.correctP2
        val scorePartTwoRounded = GradeUtils.roundNumber(mAnswerSheetResult.scoreP2)
        val resultPartTwo = "$correctPartTwo=$scorePartTwoRounded"

        // Handle Part Three
        val correctPartThree = mAnswerSheetResult.correctP3
        val scorePartThreeRounded = GradeUtils.roundNumber(mAnswerSheetResult.scoreP3)
        val resultPartThree = mAnswerSheetResult.resultTextP3
        val resultThree = "$correctPartThree=$scorePartThreeRounded"

        val listAnswer = mAnswerSheetResult.quizQuestionAnswerList
        val listSelectedAnswer = mAnswerSheetResult.quizQuestionSelectedAnswerList
        val quizId = quiz.id

        // Save result
        val keyCode = KeyCodeDB.getInstance(this).getKeyByCode(quizId, quizCode)!!

        // A student code "123" gives "123-" plus a random UUID; an empty code gives a bare UUID.
        val session = if (studentCode.isEmpty())
            UUID.randomUUID().toString()
        else (studentCode + "-" + UUID.randomUUID())

        // A second UUID is drawn, so the image label differs from the session even for the same
        // student; the bitmap file is saved under this label.
        val imageLabel = if (studentCode.isEmpty())
            UUID.randomUUID().toString()
        else (studentCode + "-" + UUID.randomUUID())

        ScoreDB2025.getInstance(this).saveResult(quizId, keyCode, session, imageLabel, resultPartOne, studentCode, 1)
        ScoreDB2025.getInstance(this).saveResult(quizId, keyCode, session, imageLabel, resultPartTwo, studentCode, 2)
        ScoreDB2025.getInstance(this).saveResult(quizId, keyCode, session, imageLabel, resultThree, studentCode, 3)
        ReportDB2025.getInstance(this).saveQuestionAnswer(quizId, keyCode, session, imageLabel,
            ArrayList(listAnswer), ArrayList(listSelectedAnswer), null, studentCode)
        GradeUtils.saveBitmap(this, imageLabel, mBitmap)
    }

    private fun flash() {
        // Animates no property and only provides a 200 ms window: the flash view is shown at the
        // start and hidden at the end.
        v_flash.animate()
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    v_flash.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animator) {
                    v_flash.visibility = View.VISIBLE
                }
            }).setDuration(200).start()
    }

    /**
     * Brings back the corner squares instead of the result image and hides the close button before
     * the camera is rebuilt.
     */
    private fun resetPreview() {
        cornerSquaresOverlay.clear()
        cornerSquaresOverlay.showSquares()
        btnClose.visibility = View.GONE
        setupCamera()
    }

    /**
     * Accepts a confirmed sheet only if its quiz code matches a stored key for this quiz;
     * otherwise it logs the code and returns with the camera still open.
     */
    private fun stop(img: Mat, answerSheetResult: AnswerSheetResult) {
        val bitmap = GradeUtilsUntHor2025.matToBitmap(img)
        val originCode = answerSheetResult.quizCodeText
        val quizId = quiz.id
        val keyCode = KeyCodeDB.getInstance(this).getKeyByCode(quizId,  originCode)
        if (keyCode == null) {
            Log.e("VIET.", originCode)
            return
        }
        // Closed before the UI work so no more frames reach the analyzer while the sheet is saved.
        closeCamera()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The shutter sound plays only in normal ringer mode, so silent and vibrate stay quiet.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            val mediaActionSound = MediaActionSound()
            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
        }

        val newFile = answerSheetResult.processedImage
        // The three unrounded part scores are summed and then rounded once, e.g. 2.5 + 3.0 + 1.25
        // gives 6.75 before rounding.
        val totalScore = GradeUtilsUntHor2025.roundNumber(answerSheetResult.scoreP1 + answerSheetResult.scoreP2 + answerSheetResult.scoreP3)
        val score = "✅ $totalScore"
        imageResult = newFile
        this.answerSheetResult = answerSheetResult
        runOnUiThread {
            if (mViewScore) {
                saveScore()
                cornerSquaresOverlay.clear()
                cornerSquaresOverlay.setBitmap(newFile)
                btnClose.visibility = View.VISIBLE
            } else {
                saveScore()
                onClose(null)
                startCountDown()
                val animationForResult = AnimationForResult()
                val squaresOverlayContainer = findViewById<FrameLayout>(R.id.squaresOverlayContainer)
                animationForResult.flashWithImageAndRotate(this, v_flash1, squaresOverlayContainer, newFile, score)
            }
        }
    }

    /**
     * With mSpeed 3 the bar gets max 3000 and drains to 0 in 50 ms ticks, about 60 updates, before
     * analysis is bound.
     */
    private fun startCountDown() {
        val limit = mSpeed
        val totalTimeMs = limit * 1000 // Total time in milliseconds
        progressBar.max = totalTimeMs
        progressBar.progress = totalTimeMs
        progressBar.visibility = View.VISIBLE
        // Stays false until onFinish, so a pause during a running countdown records that scanning
        // was not on.
        isCountDownFinished = false

        val interval = 50L // Update interval in milliseconds

        val timer = object : CountDownTimer(totalTimeMs.toLong(), interval) {
            override fun onTick(millisUntilFinished: Long) {
                progressBar.progress = millisUntilFinished.toInt()
            }

            override fun onFinish() {
                progressBar.visibility = View.GONE
                isCountDownFinished = true
                // Only the end of a countdown attaches analysis; preview-only binds elsewhere
                // never grade frames.
                initializeImageAnalysisAndStart()
            }
        }

        timer.start()
    }

    private fun initializeImageAnalysisAndStart1() {
        // Khởi tạo analyzer và camera nếu chưa được thiết lập

        if (!::yourLargeImageAnalyzerNew.isInitialized) {
            setupCamera()
        }

        val imageAnalysis2 = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST) // Giữ lại chỉ khung hình mới nhất để giảm thiểu độ trễ
            .build()

        // Đặt analyzer cho ImageAnalysis
        imageAnalysis2.setAnalyzer(ContextCompat.getMainExecutor(this), yourLargeImageAnalyzerNew)

        // Trì hoãn 3 giây trước khi bind ImageAnalysis vào lifecycle
        CoroutineScope(Dispatchers.Main).launch {
            delay(3000L) // Đợi 3 giây
            cameraProvider?.bindToLifecycle(this@UntHor2025Activity, CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis2)
        }
    }


    /**
     * Builds a fresh ImageAnalysis that feeds the current analyzer on the main thread and keeps
     * only the latest frame, then binds it next to the preview after one second.
     */
    private fun initializeImageAnalysisAndStart() {
        // Khởi tạo analyzer và camera nếu chưa được thiết lập

        if (!::yourLargeImageAnalyzerNew.isInitialized) {
            setupCamera()
        }
        val imageAnalysis2 = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST) // Giữ lại chỉ khung hình mới nhất để giảm thiểu độ trễ
            .build()

        // Đặt analyzer cho ImageAnalysis
        imageAnalysis2.setAnalyzer(ContextCompat.getMainExecutor(this), yourLargeImageAnalyzerNew)

        // If cameraProvider is null when the timer fires, e.g. after closeCamera, nothing is bound
        // and the error branch is not reached.
        Observable.timer(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis2) },
                { tr -> Log.e("CAMERA", "Error in focusObservable", tr) }
            )
    }

    /**
     * Replaces the analyzer with one sized to the current preview and restarts the camera with the
     * preview only; analysis is attached later by initializeImageAnalysisAndStart.
     */
    private fun setupCamera() {
        cornerSquaresOverlay.visibility = View.VISIBLE
        val canvasWidth = viewFinder.width
        val canvasHeight = viewFinder.height

        yourLargeImageAnalyzerNew = YourLargeImageAnalyzerNewUntHor2025(this, canvasWidth, canvasHeight, viewFinder) { yourLargeBitmap ->
            val answerSheetResultMat = if(quiz.form == 15) matHandler.matProcess(yourLargeBitmap) else null
            if (answerSheetResultMat == null) {
                tvWaiting.visibility = View.VISIBLE
                tvWaiting.text = "Không tìm thấy mã đề"
            } else {
                // Needs two agreeing frames: frame A is stored, an equal frame B is accepted, and
                // a different frame B replaces A and waits for a match.
                if (previousResult == null) {
                    previousResult = answerSheetResultMat
                } else {
                    val isResultsEqual = compareAnswerSheetResults(previousResult!!, answerSheetResultMat)
                    if (isResultsEqual) {
                        tvWaiting.visibility = View.GONE
                        // Gọi hàm stop với AnswerSheetResult hiện tại
                        stop(yourLargeBitmap, answerSheetResultMat)
                        // Runs whether stop saved the sheet or returned early for an unknown quiz
                        // code.
                        checkScanLimit()
                        previousResult = null
                    } else {
                        previousResult = answerSheetResultMat
                    }
                }
            }
        }
        startCameraQuiz() // Bắt đầu camera
    }

    // Hàm so sánh hai đối tượng AnswerSheetResult
    private fun compareAnswerSheetResults(result1: AnswerSheetResult, result2: AnswerSheetResult): Boolean {
        return result1.quizCodeText == result2.quizCodeText
                && result1.studentCodeText == result2.studentCodeText
                && result1.correctP1 == result2.correctP1
                && result1.scoreP1 == result2.scoreP1
                && result1.correctP2 == result2.correctP2
                && result1.scoreP2 == result2.scoreP2
                && result1.correctP3 == result2.correctP3
                && result1.scoreP3 == result2.scoreP3
                && result1.resultTextP3 == result2.resultTextP3
                && result1.quizQuestionAnswerList == result2.quizQuestionAnswerList
                && result1.quizQuestionSelectedAnswerList == result2.quizQuestionSelectedAnswerList
    }

    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * The listener runs on the main thread once the provider is ready, so cameraProvider stays
     * null until then and delayed analysis binds before that do nothing.
     */
    private fun startCameraQuiz() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindPreview(cameraProvider!!)
        }, ContextCompat.getMainExecutor(this))
        isCameraActive = true
    }

    /**
     * unbindAll also drops any bound ImageAnalysis, so each call here stops grading until a
     * countdown ends again.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewFinder.surfaceProvider)

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        // Unbind use cases before rebinding
        cameraProvider.unbindAll()

        // Bind use cases to lifecycle
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    /**
     * Sets the camera up only when this activity's camera request comes back granted; a denial
     * leaves the screen without a camera.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera()
        }
    }

    /**
     * Nulling the provider also turns pending delayed analysis binds into no-ops until
     * startCameraQuiz gets the provider again.
     */
    override fun closeCamera() {
        cameraProvider?.unbindAll()
        cameraProvider = null
        isCameraActive = false
        isCountDownFinished = false
        viewFinder.background = ColorDrawable(Color.BLACK)
    }

    /**
     * Also clears the keep-screen-on flag set in onCreate.
     */
    override fun onPause() {
        super.onPause()
        val wasScanning = isCountDownFinished
        closeCamera()  // Đóng camera khi Activity tạm dừng
        isCountDownFinished = wasScanning
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Rebuilds the preview on every resume, including the first one after onCreate; analysis comes
     * back only through a new countdown, and only if scanning was on before the pause.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else {
            setupCamera()
            if (isCountDownFinished) {
                startCountDown()
            }
        }
    }

    /**
     * Delegates to ApiProvider for the scan-limit helpers.
     */
    override val isPaidAccount: Boolean
        get() = ApiProvider.getInstance(this).isPaidAccount()

    /**
     * Passes this activity for both arguments of the shared helper.
     */
    override fun checkScanLimit() {
        checkScanLimit(this, this)
    }

    override fun showLimit() {
        showLimit(this, this)
    }

    /**
     * At the limit the camera is closed and isCountDownFinished is cleared, so a later resume does
     * not restart scanning.
     */
    override fun resetDataWhenLimit() {
        closeCamera()
    }

    /**
     * Used by both permission requests and matched in onRequestPermissionsResult.
     */
    private val CAMERA_REQUEST_CODE = 2
}
