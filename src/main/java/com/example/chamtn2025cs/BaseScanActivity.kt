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
import com.example.chamtn2025cs.utils.AnswerSheetResult
import com.example.chamtn2025cs.utils.GradeUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.opencv.core.Mat

/**
 * What the scan screens of the 2025 sheets share, run as ScanNowActivityHorizonQM2025 runs: a
 * countdown (the pause between sheets), then the analyzer bound to the camera; a sheet is taken on
 * the second read in a row that agrees with the first, graded, shown and saved (ScoreDB2025,
 * ReportDB2025 and a PNG), and the scan quota is checked after it. A screen gives its layout, its
 * overlay, its analyzer and its reading of a frame (the handler that quiz.form picks) as
 * utils.AnswerSheetResult.
 */
abstract class BaseScanActivity : AppCompatActivity(), CheckScanLimit, CameraClosable {

    protected lateinit var quiz: Quiz
    protected lateinit var viewFinder: PreviewView

    private lateinit var cornerSquaresOverlay: View
    private lateinit var tvWaiting: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnClose: View
    private lateinit var v_flash: View
    private lateinit var v_flash1: ImageView

    // Yêu cầu quyền
    private val CAMERA_REQUEST_CODE = 2
    private var cameraProvider: ProcessCameraProvider? = null

    private var mSpeed: Int = 3
    private var mViewScore = false
    private var previousResult: AnswerSheetResult? = null

    /** The view finder's size, read once it has been laid out (0 before). */
    protected var canvasWidth = 0
    protected var canvasHeight = 0

    private var yourLargeImageAnalyzerNew: ImageAnalysis.Analyzer? = null
    // Set when a countdown re-binds analysis. closeCamera clears it after a saved sheet or at the
    // scan limit; onPause keeps it, so onResume starts scanning again only where it was on.
    private var isCountDownFinished = false

    /** Whether the permission is checked again once the view finder is laid out (a second setup when granted). */
    protected open val askCameraAfterLayout = false

    /** Whether onResume sets the camera up before the view finder has been laid out. */
    protected open val setupBeforeLayout = true

    /**
     * Loads the OpenCV native library before any analyzer creates a Mat; a later load in the same
     * process does nothing.
     */
    init {
        System.loadLibrary("opencv_java4")
    }

    /** Sets the screen's layout (or binding) as its content. */
    protected abstract fun setContent()

    /** The screen's analyzer, handing each frame's sheet (null when none was found) to [onMat]. */
    protected abstract fun newAnalyzer(onMat: (Mat?) -> Unit): ImageAnalysis.Analyzer

    /** The sheet read by the handler that quiz.form picks; null when the form has none or no key matches. */
    protected abstract fun read(mat: Mat): AnswerSheetResult?

    /** Clears the screen's overlay, then shows [sheet] on it, or its corner squares when null. */
    protected abstract fun showOnOverlay(sheet: Bitmap?)

    /** The quiz of the "quiz" extra; null when the screen has finished instead. */
    protected open fun readQuiz(): Quiz? = intent.getSerializableExtra("quiz") as Quiz

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When readQuiz gives null, the screen has finished, so nothing below runs and no layout
        // is set.
        quiz = readQuiz() ?: return
        setContent()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        progressBar = findViewById(R.id.progressBar)
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        // mSpeed is the pause between sheets in seconds. mViewScore keeps each result on screen
        // until the user dismisses it.
        mSpeed = UserDB.getInstance(this).checkTime()
        mViewScore = UserDB.getInstance(this).viewScore()

        v_flash = findViewById(R.id.v_flash)
        v_flash1 = findViewById(R.id.v_flash1)
        btnClose = findViewById(R.id.btnClose)
        tvWaiting = findViewById(R.id.tvWaiting)
        cornerSquaresOverlay = findViewById(R.id.cornerSquaresOverlay)

        // Analysis is bound only when this countdown finishes, so no frame is read during the
        // first pause.
        startCountDown()

        viewFinder = findViewById(R.id.viewFinder)
        // The size is read inside post, once the view has been laid out.
        viewFinder.post {
            canvasWidth = viewFinder.width
            canvasHeight = viewFinder.height
            setupCamera()
            if (askCameraAfterLayout) askCamera()
        }
    }

    fun onClose(view: View?) {
        // With mViewScore set, the countdown and flash restart only when the user dismisses the
        // shown result. Otherwise stop() calls this itself and then starts its own countdown too.
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    /**
     * Confirming a result and dismissing it do the same thing.
     */
    fun onCorrect(view: View?) {
        onClose(view)
    }

    /**
     * Saves the three parts as "correct=score" rows (e.g. "8=2.00"), the answer report and the
     * annotated image, all under one pair of ids, each prefixed with the student code when one was
     * read ("123-<uuid>").
     */
    private fun saveScore(result: AnswerSheetResult) {
        val studentCode = result.studentCodeText
        val quizId = quiz.id
        // stop calls this only after the same lookup has returned a key for this quiz code.
        val quizCodeQ = KeyCodeDB.getInstance(this).getKeyByCode(quizId, result.quizCodeText)!!
        // The two ids get different random parts but the same student-code prefix.
        val randomUUID1 = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "$studentCode-${UUID.randomUUID()}"
        val randomUUID2 = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "$studentCode-${UUID.randomUUID()}"

        // Parts are saved with the numbers 1, 2 and 3, in this order.
        listOf(
            "${result.correctP1}=${GradeUtils.roundNumber(result.scoreP1)}",
            "${result.correctP2}=${GradeUtils.roundNumber(result.scoreP2)}",
            "${result.correctP3}=${GradeUtils.roundNumber(result.scoreP3)}"
        ).forEachIndexed { i, part ->
            ScoreDB2025.getInstance(this).saveResult(quizId, quizCodeQ, randomUUID1, randomUUID2, part, studentCode, i + 1)
        }
        ReportDB2025.getInstance(this).saveQuestionAnswer(
            quizId, quizCodeQ, randomUUID1, randomUUID2,
            ArrayList(result.quizQuestionAnswerList), ArrayList(result.quizQuestionSelectedAnswerList),
            null, studentCode
        )
        // The image file is keyed by the second id, which the score and report rows carry too.
        GradeUtils.saveBitmap(this, randomUUID2, result.processedImage)
    }

    /**
     * A 200 ms white flash: the view is shown when the animation starts and hidden when it ends.
     * Each call replaces the listener.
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

    private fun resetPreview() {
        showOnOverlay(null)
        btnClose.visibility = View.GONE
        setupCamera()
    }

    private fun stop(answerSheetResult: AnswerSheetResult) {
        // An unknown quiz code aborts before closeCamera, so the camera keeps running and the next
        // frames are read again. Nothing is saved and no sound plays.
        KeyCodeDB.getInstance(this).getKeyByCode(quiz.id, answerSheetResult.quizCodeText) ?: run {
            // The unread or unknown quiz code is logged, and scanning goes on.
            Log.e("VIET.", answerSheetResult.quizCodeText)
            return
        }
        // The camera is unbound before saving, so no further frames reach the analyzer while this
        // sheet is being stored.
        closeCamera()

        // The shutter sound plays only in normal ringer mode. Silent and vibrate stay quiet.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        }

        val image = answerSheetResult.processedImage
        // The total of the three parts is rounded only for display; saved scores are rounded per part.
        val mark = GradeUtils.roundNumber(answerSheetResult.scoreP1 + answerSheetResult.scoreP2 + answerSheetResult.scoreP3)

        // The analyzer callback runs on the main executor, so this posts to the same thread.
        runOnUiThread {
            saveScore(answerSheetResult)
            if (mViewScore) {
                showOnOverlay(image)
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
        // mSpeed is in seconds. For example, 3 gives a 3000 ms bar that is redrawn every 50 ms.
        // When it finishes, analysis is re-bound, so this is the pause between scans.
        val totalTime = mSpeed * 1000
        progressBar.apply {
            max = totalTime
            progress = totalTime
            visibility = View.VISIBLE
        }
        isCountDownFinished = false

        // A fresh timer is started on every call and earlier ones are not cancelled. Overlapping
        // calls each re-bind analysis when they finish.
        object : CountDownTimer(totalTime.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                // The bar counts down from max towards 0 as time runs out.
                progressBar.progress = millisUntilFinished.toInt()
            }

            override fun onFinish() {
                progressBar.visibility = View.GONE
                isCountDownFinished = true
                initializeImageAnalysisAndStart()
            }
        }.start()
    }

    private fun initializeImageAnalysisAndStart() {
        // setupCamera builds the analyzer and rebinds the preview. Later calls reuse the current
        // analyzer.
        if (yourLargeImageAnalyzerNew == null) {
            setupCamera()
        }
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and keeps only the
        // newest.
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).build()
        // The analyzer runs on the main thread, so its callback can change views directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), yourLargeImageAnalyzerNew!!)

        // Sau 1 giây, liên kết imageAnalysis với camera lifecycle
        Observable.timer(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis) },
                { error -> Log.e("CAMERA", "Error in focusObservable", error) }
            )
    }

    private fun setupCamera() {
        cornerSquaresOverlay.visibility = View.VISIBLE
        // Every call builds a new analyzer.
        yourLargeImageAnalyzerNew = newAnalyzer { mat ->
            val result = mat?.let { read(it) }
            if (result != null) {
                // A sheet is saved only on the second consecutive identical read. Any differing
                // read replaces previousResult, so the agreement window restarts from that frame.
                val preResult = previousResult
                if (preResult != null && compareAnswerSheetResults(preResult, result)) {
                    tvWaiting.visibility = View.GONE
                    stop(result)
                    // This runs after stop() on each accepted sheet, so the scan quota is checked
                    // once per saved result. When the limit is reached, resetDataWhenLimit closes
                    // the camera.
                    checkScanLimit()
                    // Clearing the last read means the next sheet needs two fresh matching reads.
                    previousResult = null
                } else {
                    previousResult = result
                }
            } else {
                // This stays shown until an accepted read hides it.
                tvWaiting.visibility = View.VISIBLE
                tvWaiting.text = getString(R.string.key_code_not_found)
            }
        }
        startCameraQuiz()
    }

    // Two frames must agree on every field but the image before a sheet is accepted.
    private fun compareAnswerSheetResults(result1: AnswerSheetResult, result2: AnswerSheetResult) =
        result1.copy(processedImage = result2.processedImage) == result2

    private fun startCameraQuiz() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            {
                // The listener runs on the main executor after the future has completed, so get()
                // does not block.
                cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider!!)
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewFinder.surfaceProvider)
        // unbindAll also removes any bound ImageAnalysis, so every setupCamera call stops analysis
        // until the countdown re-binds it.
        cameraProvider.unbindAll()
        // Only the preview is bound here. Frames reach the analyzer only after
        // initializeImageAnalysisAndStart binds analysis.
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
    }

    /** Asks for the camera permission, or sets the camera up when it is granted. */
    private fun askCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else if (setupBeforeLayout || canvasWidth > 0) {
            setupCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or cancelled request leaves the camera unset, with no retry.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera()
        }
    }

    // Giải phóng tài nguyên camera khi cần
    override fun closeCamera() {
        // Nulling the provider makes pending delayed binds no-ops. startCameraQuiz obtains it again.
        cameraProvider?.unbindAll()
        cameraProvider = null
        isCountDownFinished = false
        // The black background shows while nothing is bound.
        viewFinder.background = ColorDrawable(Color.BLACK)
    }

    // Tắt camera khi rời màn hình
    override fun onPause() {
        super.onPause()
        // closeCamera clears the scanning flag, so it is saved first and restored. onResume can
        // then restart the countdown.
        val wasScanning = isCountDownFinished
        closeCamera()
        isCountDownFinished = wasScanning
        // The keep-screen-on flag is added only in onCreate, so after a pause and resume it stays
        // cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, before the view finder is laid out.
        askCamera()
        // After a saved sheet or the scan limit, the flag is false, so resuming does not restart
        // scanning by itself.
        if (isCountDownFinished) startCountDown()
    }

    override val isPaidAccount: Boolean
        get() = ApiProvider.getInstance(this).isPaidAccount()

    override fun checkScanLimit() {
        checkScanLimit(this, this)
    }

    override fun showLimit() {
        showLimit(this, this)
    }

    /**
     * The camera stays unbound at the limit. isCountDownFinished is false, so onResume does not
     * rebind analysis.
     */
    override fun resetDataWhenLimit() {
        closeCamera()
    }
}
