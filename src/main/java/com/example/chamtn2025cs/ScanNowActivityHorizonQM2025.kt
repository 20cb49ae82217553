/*
 * Runs the camera screen that reads answer sheets for quiz forms 6 to 9 and saves their grades. A
 * countdown gates scanning. When it ends, an ImageAnalysis use case is bound next to the preview,
 * and each frame goes to the mat handler for the quiz form. Two identical readings in a row
 * trigger stop, which closes the camera and stores the result in fields for saveScore to write to
 * the local databases. Depending on the view-score setting, the graded sheet either stays on
 * screen until onClose or onCorrect, or the screen resets at once and counts down again. Pausing
 * closes the camera and resuming rebuilds it, and the scan-limit interface closes it when the
 * limit is reached.
 */
package com.example.chamtn2025cs

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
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
import com.example.chamtn2025cs.other_utils.CornerSquaresOverlayQMHorizon2025
import com.example.chamtn2025cs.utils.GradeUtils
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025
import com.example.chamtn2025cs.utils_qm_horizon2025.AnswerSheetResult
import com.example.chamtn2025cs.utils_qm_horizon2025.CameraCloseCallback
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025
import com.example.chamtn2025cs.utils_qm_horizon2025.MatHandlerQM6Horizon2025
import com.example.chamtn2025cs.utils_qm_horizon2025.MatHandlerQM7Horizon2025
import com.example.chamtn2025cs.utils_qm_horizon2025.MatHandlerQM8Horizon2025
import com.example.chamtn2025cs.utils_qm_horizon2025.MatHandlerQM9Horizon2025
import com.example.chamtn2025cs.utils_qm_horizon2025.YourLargeImageAnalyzerNewQMHorizon2025

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.opencv.core.Mat

/**
 * closeCamera, isPaidAccount, checkScanLimit, showLimit and resetDataWhenLimit are the overrides
 * these interfaces require here.
 */
class ScanNowActivityHorizonQM2025 : AppCompatActivity(), CameraCloseCallback, CheckScanLimit, CameraClosable {

    companion object {
        private const val TAG = "ScanNowActivityHorizonQM2025"
    }

    private lateinit var cornerSquaresOverlay: CornerSquaresOverlayQMHorizon2025

    private lateinit var tvWaiting: TextView

    private lateinit var matHandlerQM6: MatHandlerQM6Horizon2025
    private lateinit var matHandlerQM7: MatHandlerQM7Horizon2025
    private lateinit var matHandlerQM8: MatHandlerQM8Horizon2025
    private lateinit var matHandlerQM9: MatHandlerQM9Horizon2025


    private lateinit var quiz: Quiz
    private lateinit var viewFinder: PreviewView

    // Yêu cầu quyền
    private val CAMERA_REQUEST_CODE = 2
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Countdown length in seconds. onCreate replaces the default with the stored user setting, so
     * a value of 3 means a 3000 ms wait before scanning.
     */
    private var mSpeed: Int = 3
    /**
     * Holds the last non-null reading that is not yet confirmed. A sheet is accepted only when the
     * next reading equals it, and acceptance resets this to null.
     */
    private var previousResult: AnswerSheetResult? = null
    /**
     * Filled by stop just before saveScore runs. saveScore dereferences both this and
     * answerSheetResult with !!, so it must never run before a sheet has been accepted.
     */
    private var imageResult: Bitmap? = null
    private var answerSheetResult: AnswerSheetResult? = null

    private lateinit var progressBar: ProgressBar
    private lateinit var btnClose: ImageButton

    private lateinit var v_flash: View
    private lateinit var v_flash1: ImageView


    // Thêm biến này để theo dõi trạng thái camera
    private var isCameraActive: Boolean = false
    // Set when a countdown re-binds analysis. closeCamera clears it after a saved sheet or at the
    // scan limit; onPause keeps it, so onResume starts scanning again only where it was on.
    private var isCountDownFinished = false

    /**
     * Size of the preview in pixels, read after layout in onCreate. Until then both are 0, and
     * that is what an analyzer built earlier would receive.
     */
    private var canvasHeight = 0
    private var canvasWidth = 0

    private var yourLargeImageAnalyzerNew: YourLargeImageAnalyzerNewQMHorizon2025? = null

    /**
     * When true, an accepted sheet stays on screen until the user taps close or correct. When
     * false, the screen resets and counts down right away.
     */
    private var mViewScore = false

    /**
     * Loads the OpenCV native library when the activity is constructed, before any handler creates
     * a Mat.
     */
    init {
        System.loadLibrary("opencv_java4")
    }

    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_now_horizon_qm2025)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Throws if the extra is absent or is not a Quiz, so whoever starts this screen must pass
        // one.
        quiz = intent.getSerializableExtra("quiz") as Quiz

        // There is one handler per supported form, and setupCamera picks among them by quiz.form.
        matHandlerQM6 = MatHandlerQM6Horizon2025(this, quiz)
        matHandlerQM7 = MatHandlerQM7Horizon2025(this, quiz)
        matHandlerQM8 = MatHandlerQM8Horizon2025(this, quiz)
        matHandlerQM9 = MatHandlerQM9Horizon2025(this, quiz)


        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        mSpeed = UserDB.getInstance(this)!!.checkTime()
        mViewScore = UserDB.getInstance(this)!!.viewScore()

        v_flash = findViewById(R.id.v_flash)
        v_flash1 = findViewById(R.id.v_flash1)
        btnClose = findViewById(R.id.btnClose)
        tvWaiting = findViewById(R.id.tvWaiting)
        cornerSquaresOverlay = findViewById(R.id.cornerSquaresOverlay)

        // The first countdown starts before the camera exists. Its bind only takes effect if the
        // provider listener has set cameraProvider by the time the bind runs.
        startCountDown()

        // Khởi tạo PreviewView (để hiển thị camera)
        viewFinder = findViewById(R.id.viewFinder)

        // Posting defers this work until the PreviewView has been laid out, so its width and
        // height are real values rather than 0.
        viewFinder.post {
            // Lấy kích thước chính xác của vùng hiển thị
            canvasWidth = viewFinder.width
            canvasHeight = viewFinder.height

            // Khởi tạo bộ phân tích ảnh và camera
            setupCamera()

            // Kiểm tra quyền truy cập camera
            val cameraPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // Nếu chưa có quyền, yêu cầu quyền
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    this.CAMERA_REQUEST_CODE
                )
            } else {
                // Nếu đã có quyền, mở camera
                setupCamera()
            }
        }

    }

    /**
     * Takes a View, so it can serve as a click handler; it is also called with null from stop.
     * With view-score on, it starts a fresh countdown. resetPreview unbinds analysis in every
     * case, so frames are read again only after a countdown ends.
     */
    fun onClose(view: View?) {
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    /**
     * Behaves exactly like onClose. Neither touches the scores already saved.
     */
    fun onCorrect(view: View?) {
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }


    /**
     * Writes one accepted sheet: three score rows for parts 1 to 3, each as "correct=score", then
     * the answer and selected-answer lists, then the processed image. Every row carries the same
     * two ids, and the bitmap is stored under the second one.
     */
    private fun saveScore() {
        val image = imageResult!!
        val resultAnswerSheet = answerSheetResult!!
        val quizCode = resultAnswerSheet.quizCodeText
        val studentCode = resultAnswerSheet.studentCodeText

        val correctP1 = resultAnswerSheet.correctP1
        val scoreP1 = GradeUtils.roundNumber(resultAnswerSheet.scoreP1)
        val correctP2 = resultAnswerSheet.correctP2
        val scoreP2 = GradeUtils.roundNumber(resultAnswerSheet.scoreP2)
        val correctP3 = resultAnswerSheet.correctP3
        val scoreP3 = GradeUtils.roundNumber(resultAnswerSheet.scoreP3)
        val resultTextP3 = resultAnswerSheet.resultTextP3
        val result1 = "${correctP1}=${scoreP1}"
        val result2 = "${correctP2}=${scoreP2}"
        val result3 = "${correctP3}=${scoreP3}"
        val quizQuestionAnswerList = resultAnswerSheet.quizQuestionAnswerList
        val quizQuestionSelectedAnswerList = resultAnswerSheet.quizQuestionSelectedAnswerList

        val quizId = quiz.id
        // stop has already found a key for this quiz id and code, which is what keeps the !! below
        // from failing.
        val quizCodeQ = KeyCodeDB.getInstance(this).getKeyByCode(quizId, quizCode)

        // With a student code such as 0123, each id becomes "0123-" followed by a random UUID;
        // without a code it is a bare UUID. The two ids share the prefix but always differ.
        val randomUUID1 = if (studentCode.isEmpty()) {
            UUID.randomUUID().toString()
        } else {
            "${studentCode}-${UUID.randomUUID()}"
        }
        val randomUUID2 = if (studentCode.isEmpty()) {
            UUID.randomUUID().toString()
        } else {
            "${studentCode}-${UUID.randomUUID()}"
        }

        ScoreDB2025.getInstance(this)!!
            .saveResult(
                quizId,
                quizCodeQ!!,
                randomUUID1,
                randomUUID2,
                result1,
                studentCode,
                1
            )
        ScoreDB2025.getInstance(this)!!
            .saveResult(
                quizId,
                quizCodeQ,
                randomUUID1,
                randomUUID2,
                result2,
                studentCode,
                2
            )
        ScoreDB2025.getInstance(this)!!
            .saveResult(
                quizId,
                quizCodeQ,
                randomUUID1,
                randomUUID2,
                result3,
                studentCode,
                3
            )

        ReportDB2025.getInstance(this)!!
            .saveQuestionAnswer(
                quizId,
                quizCodeQ,
                randomUUID1,
                randomUUID2,
                ArrayList(quizQuestionAnswerList),
                ArrayList(quizQuestionSelectedAnswerList),
                null,
                studentCode
            )

        GradeUtils.saveBitmap(this, randomUUID2, image)
    }


    /**
     * No property is animated, so the 200 ms animation acts only as a timer. It shows v_flash when
     * it starts and hides it when it ends.
     */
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


    /**
     * Returns the overlay to its guide squares, hides the close button, and rebuilds the analyzer
     * and preview. bindPreview unbinds every use case, so analysis stays off until a countdown
     * binds it again.
     */
    private fun resetPreview() {
        cornerSquaresOverlay.clear()
        cornerSquaresOverlay.showSquares()
        btnClose.visibility = View.GONE

        setupCamera()
    }


    /**
     * Handles a confirmed reading. If the quiz code on the sheet has no key for this quiz, it logs
     * the code and returns with the camera still running, so scanning simply goes on. Otherwise it
     * closes the camera, plays the shutter sound only in normal ringer mode, and stores the image
     * and result for saveScore.
     */
    private fun stop(img: Mat, answerSheetResult: AnswerSheetResult) {
        val result = GradeUtilsQMHorizon2025.matToBitmap(img)

        val quizCodeQ = answerSheetResult.quizCodeText
        val quizId = quiz.id
        val quizCode = KeyCodeDB.getInstance(this).getKeyByCode(quizId, quizCodeQ) ?: run {
            Log.e("VIET.", quizCodeQ)
            return
        }
        closeCamera()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        }

        val image = answerSheetResult.processedImage
        val scoreP1 = answerSheetResult.scoreP1
        val scoreP2 = answerSheetResult.scoreP2
        val scoreP3 = answerSheetResult.scoreP3
        // The mark shown in the animation is the rounded sum of the three part scores. For
        // example, parts of 4.0, 2.5 and 1.5 sum to 8.0 before rounding.
        val mark = GradeUtilsAzota2025.roundNumber(scoreP1 + scoreP2 + scoreP3)

        imageResult = image

        this.answerSheetResult = answerSheetResult

        // In the view-score branch, the camera stays closed until onClose or onCorrect is tapped.
        // In the other branch, onClose only resets the preview because its countdown needs
        // view-score, so the countdown started here is what turns analysis back on.
        runOnUiThread {
            if (mViewScore) {
                saveScore()
                cornerSquaresOverlay.clear()
                cornerSquaresOverlay.setBitmap(image)
                btnClose.visibility = View.VISIBLE
            } else {
                saveScore()
                onClose(null)
                startCountDown()
                val animationForResult = AnimationForResult()
                val finalView = findViewById<FrameLayout>(R.id.squaresOverlayContainer)
                animationForResult.flashWithImageAndRotate(
                    this@ScanNowActivityHorizonQM2025,
                    v_flash1, finalView, image, "✅ $mark"
                )
            }
        }
    }

    /**
     * Shows a draining bar and turns scanning on after mSpeed seconds. Every 50 ms tick sets the
     * bar to the remaining milliseconds: with mSpeed 3 it starts at 3000 and ends near 0. Each
     * timer started here binds analysis when it finishes.
     */
    private fun startCountDown() {
        val totalTime = mSpeed * 1000
        progressBar.apply {
            max = totalTime
            progress = totalTime
            visibility = View.VISIBLE
        }
        // This flag is cleared here and set again only in onFinish. As a result, onResume restarts
        // the countdown only if a previous one had already finished.
        isCountDownFinished = false

        object : CountDownTimer(totalTime.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                progressBar.progress = millisUntilFinished.toInt()
            }

            override fun onFinish() {
                progressBar.visibility = View.GONE
                isCountDownFinished = true
                // Chỉ cần đảm bảo imageAnalysis được bật lại
                initializeImageAnalysisAndStart()
            }
        }.start()
    }

    private fun initializeImageAnalysisAndStart1() {
        // Tạo ImageAnalysis
        if (yourLargeImageAnalyzerNew == null) {
            setupCamera()
        }
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).build()

        // Gắn Analyzer
        imageAnalysis.setAnalyzer(
            ContextCompat.getMainExecutor(this),
            yourLargeImageAnalyzerNew!!
        )
        CoroutineScope(Dispatchers.Main).launch {
            delay(3000)
            cameraProvider?.bindToLifecycle(
                this@ScanNowActivityHorizonQM2025,
                CameraSelector.DEFAULT_BACK_CAMERA,
                imageAnalysis
            )
        }
    }

    /**
     * Binds a new ImageAnalysis, using the current analyzer, to the back camera one second later
     * on the main thread. Frames are analyzed on the main executor, and only the newest is kept,
     * so slow grading drops frames instead of queuing them. If closeCamera has cleared
     * cameraProvider by then, the bind does nothing.
     */
    private fun initializeImageAnalysisAndStart() {
        // Tạo ImageAnalysis
        if (yourLargeImageAnalyzerNew == null) {
            setupCamera()
        }
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).build()

        // Gắn Analyzer
        imageAnalysis.setAnalyzer(
            ContextCompat.getMainExecutor(this),
            yourLargeImageAnalyzerNew!!
        )

        // Sau 1 giây, liên kết imageAnalysis với camera lifecycle
        Observable.timer(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    cameraProvider?.bindToLifecycle(
                        this@ScanNowActivityHorizonQM2025,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        imageAnalysis
                    )
                },
                { error ->
                    Log.e("CAMERA", "Error in focusObservable", error)
                }
            )
    }

    /**
     * Makes the overlay visible, builds a new analyzer whose callback grades each frame, then
     * requests the camera provider and binds the preview. Each call replaces the analyzer field,
     * but an analysis use case that is already bound keeps the analyzer it was given.
     */
    @SuppressLint("CheckResult")
    private fun setupCamera() {
        cornerSquaresOverlay.visibility = View.VISIBLE
        yourLargeImageAnalyzerNew =
            YourLargeImageAnalyzerNewQMHorizon2025(this, canvasWidth, canvasHeight) { mat ->
                // Chọn matProcess dựa trên giá trị quiz.form
                val result = when (quiz.form) {
                    6 -> matHandlerQM6.matProcess(mat)
                    7 -> matHandlerQM7.matProcess(mat)
                    8 -> matHandlerQM8.matProcess(mat)
                    9 -> matHandlerQM9.matProcess(mat)
                    else -> null
                }

                // A sheet is accepted only on two equal non-null readings in a row. A then A stops
                // and saves; A then B keeps B and waits for another B. A null frame shows the
                // waiting text but leaves previousResult unchanged.
                if (result != null) {
                    val preResult = previousResult
                    if (preResult != null) {
                        if (compareAnswerSheetResults(preResult, result)) {
                            tvWaiting.visibility = View.GONE
                            stop(mat, result)
                            // The scan limit is checked after each accepted sheet, once stop has
                            // run.
                            checkScanLimit()
                            previousResult = null
                        } else {
                            previousResult = result
                        }
                    } else {
                        previousResult = result
                    }
                } else {
                    tvWaiting.visibility = View.VISIBLE
                    tvWaiting.text = "Không tìm thấy mã đề"
                }
            }
        startCameraQuiz() // Bắt đầu camera sau khi khởi tạo xong
    }

    /**
     * Compares two readings field by field. processedImage is left out, so the same sheet seen in
     * two frames with different pixels still matches.
     */
    private fun compareAnswerSheetResults(
        result1: AnswerSheetResult,
        result2: AnswerSheetResult
    ): Boolean {
        return result1.quizCodeText == result2.quizCodeText &&
                result1.studentCodeText == result2.studentCodeText &&
                result1.correctP1 == result2.correctP1 &&
                result1.scoreP1 == result2.scoreP1 &&
                result1.correctP2 == result2.correctP2 &&
                result1.scoreP2 == result2.scoreP2 &&
                result1.correctP3 == result2.correctP3 &&
                result1.scoreP3 == result2.scoreP3 &&
                result1.resultTextP3 == result2.resultTextP3 &&
                result1.quizQuestionAnswerList == result2.quizQuestionAnswerList &&
                result1.quizQuestionSelectedAnswerList == result2.quizQuestionSelectedAnswerList
    }

    /**
     * The provider arrives asynchronously. The listener runs on the main thread, stores the
     * provider in cameraProvider, and binds the preview.
     */
    private fun startCameraQuiz() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener(
            {
                // Camera provider đã khởi tạo thành công khi dòng này chạy
                cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider!!)
            },
            ContextCompat.getMainExecutor(this)
        )

        isCameraActive = true
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewFinder.surfaceProvider)

        val cameraSelector =
            CameraSelector.DEFAULT_BACK_CAMERA

        // Unbinding everything first also removes any bound ImageAnalysis, so afterwards only the
        // preview runs.
        cameraProvider.unbindAll()  // Hủy tất cả các ràng buộc cũ
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)  // Ràng buộc với preview
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If permission is denied, nothing further happens and the camera is not set up.
        if (requestCode == this.CAMERA_REQUEST_CODE) {
            // Nếu quyền camera đã được cấp
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupCamera()
            }
        }
    }

    // Giải phóng tài nguyên camera khi cần
    override fun closeCamera() {
        cameraProvider?.unbindAll()  // Hủy tất cả các liên kết
        // With the provider null, a pending bind from initializeImageAnalysisAndStart does nothing
        // until setupCamera fetches the provider again.
        cameraProvider = null  // Giải phóng camera provider
        isCameraActive = false
        isCountDownFinished = false
        viewFinder.background =
            ColorDrawable(Color.BLACK)  // Có thể thay bằng hình ảnh hoặc màu khác nếu cần
    }

    // Tắt camera khi rời màn hình
    override fun onPause() {
        super.onPause()
        // closeCamera clears the flag, so its value is saved before the call and restored after
        // it.
        val wasScanning = isCountDownFinished
        closeCamera()
        isCountDownFinished = wasScanning

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                this.CAMERA_REQUEST_CODE
            )
        } else {
            setupCamera()
            // Analysis is re-bound by the countdown; one is already running on first start.
            if (isCountDownFinished) {
                startCountDown()
            }
        }
    }

    /**
     * Asks ApiProvider again on every access.
     */
    override val isPaidAccount: Boolean
        get() = ApiProvider.getInstance(this).isPaidAccount()

    override fun checkScanLimit() {
        // Passes this activity as both arguments of the top-level helper with the same name.
        checkScanLimit(this, this)
    }

    override fun showLimit() {
        // Delegates in the same way, passing this activity twice.
        showLimit(this, this)
    }

    /**
     * At the limit, scanning ends by closing the camera. closeCamera also clears
     * isCountDownFinished, so onResume does not start a new countdown.
     */
    override fun resetDataWhenLimit() {
        closeCamera()
    }
}
