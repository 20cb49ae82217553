package com.example.chamtn2025cs.unt2025_paper

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.pm.PackageManager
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

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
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
import com.example.chamtn2025cs.databinding.ActivityUntNosbd2025Binding
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.other_utils.AnimationForResult
import com.example.chamtn2025cs.utils.GradeUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Scan screen of form 14 (A4 UNT 2025 without student code), run as UntHor2025Activity runs form 15, through its
 * binding: a countdown, then the analyzer; two equal reads of a sheet are graded, shown and saved.
 */
class UntNoSBD2025Activity : AppCompatActivity(), CameraCloseCallback, CheckScanLimit, CameraClosable {

    private lateinit var binding: ActivityUntNosbd2025Binding
    private lateinit var yourLargeImageAnalyzerNew: YourLargeImageAnalyzerNewUntNoSBD2025
    private lateinit var matHandler: MatHandlerUntNoSBD2025
    private lateinit var quiz: Quiz

    private var mSpeed: Int = 3
    private var mViewScore: Boolean = false
    private var previousResult: AnswerSheetResult? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private val CAMERA_REQUEST_CODE = 2

    init {
        System.loadLibrary("opencv_java4")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUntNosbd2025Binding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        quiz = intent.getSerializableExtra("quiz") as Quiz
        matHandler = MatHandlerUntNoSBD2025(this, quiz)

        binding.progressBar.progressDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY
        )
        mSpeed = UserDB.getInstance(this).checkTime()
        mViewScore = UserDB.getInstance(this).viewScore()

        startCountDown()
        // The analyzer crops frames to the laid-out view finder, so it is built again after layout.
        binding.viewFinder.post { setupCamera() }
    }

    fun onClose(view: View?) {
        if (mViewScore) {
            startCountDown()
            flash()
        }
        resetPreview()
    }

    fun onCorrect(view: View?) {
        onClose(view)
    }

    /**
     * Saves the three parts as "correct=score" rows, the answer report and the annotated image,
     * all under one session and image label (prefixed with the student code when one was read).
     */
    private fun saveScore(result: AnswerSheetResult) {
        val studentCode = result.studentCodeText
        val quizId = quiz.id
        val keyCode = KeyCodeDB.getInstance(this).getKeyByCode(quizId, result.quizCodeText)!!
        val session = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "$studentCode-${UUID.randomUUID()}"
        val imageLabel = if (studentCode.isEmpty()) UUID.randomUUID().toString() else "$studentCode-${UUID.randomUUID()}"
        listOf(
            "${result.correctP1}=${GradeUtils.roundNumber(result.scoreP1)}",
            "${result.correctP2}=${GradeUtils.roundNumber(result.scoreP2)}",
            "${result.correctP3}=${GradeUtils.roundNumber(result.scoreP3)}"
        ).forEachIndexed { i, part ->
            ScoreDB2025.getInstance(this).saveResult(quizId, keyCode, session, imageLabel, part, studentCode, i + 1)
        }
        ReportDB2025.getInstance(this).saveQuestionAnswer(quizId, keyCode, session, imageLabel,
            ArrayList(result.quizQuestionAnswerList), ArrayList(result.quizQuestionSelectedAnswerList), null, studentCode)
        GradeUtils.saveBitmap(this, imageLabel, result.processedImage)
    }

    private fun flash() {
        binding.vFlash.animate()
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    binding.vFlash.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animator) {
                    binding.vFlash.visibility = View.VISIBLE
                }
            }).setDuration(200).start()
    }

    private fun resetPreview() {
        binding.cornerSquaresOverlay.clear()
        binding.cornerSquaresOverlay.showSquares()
        binding.btnClose.visibility = View.GONE
        setupCamera()
    }

    /**
     * Nothing is saved and the camera stays open when the read quiz code has no key for this quiz.
     */
    private fun stop(answerSheetResult: AnswerSheetResult) {
        if (KeyCodeDB.getInstance(this).getKeyByCode(quiz.id, answerSheetResult.quizCodeText) == null) {
            Log.e("VIET.", answerSheetResult.quizCodeText)
            return
        }
        closeCamera()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        }
        val image = answerSheetResult.processedImage
        val totalScore = GradeUtilsUnt2025.roundNumber(answerSheetResult.scoreP1 + answerSheetResult.scoreP2 + answerSheetResult.scoreP3)
        runOnUiThread {
            saveScore(answerSheetResult)
            if (mViewScore) {
                binding.cornerSquaresOverlay.clear()
                binding.cornerSquaresOverlay.setBitmap(image)
                binding.btnClose.visibility = View.VISIBLE
            } else {
                onClose(null)
                startCountDown()
                AnimationForResult().flashWithImageAndRotate(this, binding.vFlash1, binding.squaresOverlayContainer, image, "✅ $totalScore")
            }
        }
    }

    /**
     * Analysis starts when the bar runs out (mSpeed seconds), one second after.
     */
    private fun startCountDown() {
        val totalTimeMs = mSpeed * 1000
        binding.progressBar.max = totalTimeMs
        binding.progressBar.progress = totalTimeMs
        binding.progressBar.visibility = View.VISIBLE
        object : CountDownTimer(totalTimeMs.toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                binding.progressBar.progress = millisUntilFinished.toInt()
            }

            override fun onFinish() {
                binding.progressBar.visibility = View.GONE
                initializeImageAnalysisAndStart()
            }
        }.start()
    }

    private fun initializeImageAnalysisAndStart() {
        if (!::yourLargeImageAnalyzerNew.isInitialized) {
            setupCamera()
        }
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), yourLargeImageAnalyzerNew)
        Observable.timer(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis) },
                { tr -> Log.e("CAMERA", "Error in focusObservable", tr) }
            )
    }

    private fun setupCamera() {
        binding.cornerSquaresOverlay.visibility = View.VISIBLE
        val viewFinder = binding.viewFinder
        yourLargeImageAnalyzerNew = YourLargeImageAnalyzerNewUntNoSBD2025(this, viewFinder.width, viewFinder.height, viewFinder) { mat ->
            val result = if (quiz.form == 14) matHandler.matProcess(mat) else null
            if (result == null) {
                binding.tvWaiting.visibility = View.VISIBLE
                binding.tvWaiting.text = getString(R.string.key_code_not_found)
            } else {
                // A sheet is taken on the second read in a row that agrees with the first.
                val preResult = previousResult
                if (preResult != null && compareAnswerSheetResults(preResult, result)) {
                    binding.tvWaiting.visibility = View.GONE
                    stop(result)
                    checkScanLimit()
                    previousResult = null
                } else {
                    previousResult = result
                }
            }
        }
        startCameraQuiz()
    }

    // Every field but the image must agree.
    private fun compareAnswerSheetResults(result1: AnswerSheetResult, result2: AnswerSheetResult) =
        result1.copy(processedImage = result2.processedImage) == result2

    private fun startCameraQuiz() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindPreview(cameraProvider!!)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        preview.setSurfaceProvider(binding.viewFinder.surfaceProvider)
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
        binding.viewFinder.background = ColorDrawable(Color.BLACK)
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
