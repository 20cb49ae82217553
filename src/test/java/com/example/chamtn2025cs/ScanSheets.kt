package com.example.chamtn2025cs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import backend.BackendServer
import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.database.ScoreDB2025
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.Score
import org.junit.Assert.assertTrue
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/** One crop of a sheet, as the pipeline's SeparateSubImage takes it (corners clockwise from top left). */
class Region(private val tl: Point, private val tr: Point, private val br: Point, private val bl: Point) {
    /**
     * The longer of each pair of opposite edges, taken as the size of the warped crop.
     */
    val w = max(tr.x - tl.x, br.x - bl.x)
    val h = max(bl.y - tl.y, br.y - tr.y)

    /** The sheet point shown at (u, v) of the warped crop. */
    fun at(u: Double, v: Double): Point {
        // Bilinear blend of the four corners. It is exact for the rectangular crops built from
        // Sheet.at corners.
        val s = u / w
        val t = v / h
        val top = Point(tl.x + (tr.x - tl.x) * s, tl.y + (tr.y - tl.y) * s)
        val bottom = Point(bl.x + (br.x - bl.x) * s, bl.y + (br.y - bl.y) * s)
        return Point(top.x + (bottom.x - top.x) * t, top.y + (bottom.y - top.y) * t)
    }

    /** A reader's grid inside this crop, given the shares of its width and height that it strips off each side. */
    fun inner(l: Double, t: Double, r: Double, b: Double) = doubleArrayOf(w * l, h * t, w * (1 - l - r), h * (1 - t - b))
}

/**
 * A white answer sheet drawn from a pipeline's position data: reference layout refW x refH mapped
 * with the margins the handlers use (mx, my: 30 px unless given), corner anchors that far inside each edge.
 */
class Sheet(
    private val w: Int, private val h: Int, private val refW: Double, private val refH: Double,
    private val mx: Double = 30.0, private val my: Double = mx
) {
    /**
     * White 3-channel picture. Every mark is drawn solid black on it.
     */
    private val mat = Mat(h, w, CvType.CV_8UC3, Scalar.all(255.0))

    init {
        // Corner squares are 34 px wide, centred mx and my in from each edge.
        listOf(Point(mx, my), Point(w - mx, my), Point(w - mx, h - my), Point(mx, h - my)).forEach { square(it, 17) }
    }

    /**
     * Reference (0, 0) lands at (mx, my) and (refW, refH) lands at (w - mx, h - my).
     */
    fun at(x: Double, y: Double) = Point(mx + x * (w - 2 * mx) / refW, my + y * (h - 2 * my) / refH)

    /** Inner anchors, small solid squares where the handler searches them. */
    fun anchors(vararg ref: Pair<Double, Double>) = ref.forEach { square(at(it.first, it.second), 10) }

    /**
     * Thickness -1 fills the rectangle.
     */
    private fun square(c: Point, half: Int) =
        Imgproc.rectangle(mat, Point(c.x - half, c.y - half), Point(c.x + half, c.y + half), Scalar.all(0.0), -1)

    /**
     * Fills bubbles (row, col) of a reader's grid inside [inner] (warped-crop pixels) of [region]:
     * rows x cols cells, square cells of side height/rows spread over the width when [square].
     */
    fun fill(region: Region, inner: DoubleArray, rows: Int, cols: Int, square: Boolean, vararg cells: Pair<Int, Int>) {
        // inner holds x, y, width and height in warped-crop pixels.
        val (x, y, iw, ih) = inner.toList()
        val ch = ih / rows
        val cw = if (square) ch else iw / cols
        // With square cells the first column's left edge is at x and the last column's right edge
        // at x + iw, so cols must be at least 2. For example, iw 100, ch 10 and cols 4 give a
        // pitch of 30.
        val pitch = if (square) (iw - ch) / (cols - 1) else cw
        for ((row, col) in cells) {
            val c = region.at(x + col * pitch + cw / 2, y + row * ch + ch / 2)
            // The radius is 0.3 of the smaller cell side, so a 10 px cell gets a 3 px mark.
            Imgproc.circle(mat, c, (0.3 * min(cw, ch)).toInt(), Scalar.all(0.0), -1)
        }
    }

    /**
     * The photo a phone held upright takes: the sheet turned upright (a portrait one, [turn] false,
     * as it is) at (ox, oy) of a 1080 x 1440 picture.
     */
    fun photo(ox: Int, oy: Int, turn: Boolean = true): String {
        val picture = Mat(1440, 1080, CvType.CV_8UC3, Scalar.all(255.0))
        val upright = Mat()
        // Turning makes a w x h landscape sheet h wide and w tall.
        if (turn) Core.rotate(mat, upright, Core.ROTATE_90_CLOCKWISE) else mat.copyTo(upright)
        // submat fails if the sheet placed at (ox, oy) does not fit inside 1080 x 1440.
        upright.copyTo(picture.submat(Rect(ox, oy, upright.cols(), upright.rows())))
        val file = File.createTempFile("sheet", ".png")
        // PNG is lossless, so the marks reach the scanner without compression artefacts.
        Imgcodecs.imwrite(file.path, picture)
        return file.path
    }
}

object ScanSheets {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    init {
        // Runs on first use of ScanSheets. The native library must be loaded before any Mat is
        // made, including Sheet's.
        System.loadLibrary("opencv_java4")
        BackendServer.start()
    }

    /** Marks of a code or a short answer: (row of each character in [symbols], its column). */
    fun marks(text: String, symbols: String = "0123456789") = text.mapIndexed { c, ch -> symbols.indexOf(ch) to c }.toTypedArray()

    /** Marks of one answer a row: (row, column of the answer). */
    fun marks(answers: List<Int>) = answers.mapIndexed { r, a -> r to a }.toTypedArray()

    /** Signs [email] in as the login screen does (SessionTestSupport's signIn); returns the account's e-mail. */
    fun signIn(email: String): String {
        signIn(context, email)
        return ApiProvider.getInstance(context).userInfo!!.email
    }

    /** Runs the main looper (and the threads that post to it) until [condition] or about [seconds]. */
    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        // Ten rounds a second, each idling 100 ms of looper time and sleeping 20 ms of real time
        // for background threads. If time runs out it returns silently, and the callers'
        // assertions catch that.
        repeat(seconds * 10) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * A fresh id on each call keeps keys and scores looked up by quiz id to this quiz. Each part-1
     * answer is worth 0.25 and each part-3 answer 0.5. The tests expect 3 and 4 right statements
     * of a part-2 question to give 0.50 and 1.00.
     */
    fun quiz(form: Int, p1: Int, p2: Int, p3: Int, hasStdCode: Int = 1) = Quiz(
        "quiz-" + UUID.randomUUID(), "Quiz $form", form, hasStdCode, 3,
        p1, 0.25, p2, 0.1, 0.25, 0.5, 1.0, p3, 0.5, "2025-01-01"
    )

    /** Keys of one quiz code, stored the way the key screens store them. */
    fun keys(quiz: Quiz, code: String, p1: List<Int>, p2: List<Boolean>, p3: List<String>) {
        val keyId = UUID.randomUUID().toString()
        KeyCodeDB.getInstance(context).save(quiz.id, keyId, code)
        val scoreDB = ScoreDB.getInstance(context)
        // Question numbers are one-based. All three part rows are stored, empty or not.
        scoreDB.save(quiz.id, keyId, null, null, ArrayList(p1.mapIndexed { i, a -> KeyP1(a, i + 1) }), "", "", 1)
        scoreDB.save(quiz.id, keyId, null, null, ArrayList(p2.mapIndexed { i, a -> KeyP2(a, i + 1) }), "", "", 2)
        scoreDB.save(quiz.id, keyId, null, null, ArrayList(p3.mapIndexed { i, a -> KeyP3(a, i + 1) }), "", "", 3)
    }

    /**
     * Opens [quiz] in quiz detail and presses Scan, with the stand-in camera playing [picture]; runs
     * the scan screen until a sheet is saved or [seconds] of its time have passed. Returns the scan
     * screen and the saved part rows (types 1, 2, 3). With [leaveAndReturn], the screen is left and
     * reopened once its first countdown and bind are over, and only then is the sheet in front of the camera.
     */
    fun scan(quiz: Quiz, picture: String, seconds: Int = 12, leaveAndReturn: Boolean = false): Pair<Activity, List<Score>> {
        // Granted before either activity is built.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val detail = Robolectric.buildActivity(QuizDetailActivity::class.java,
            Intent(context, QuizDetailActivity::class.java).putExtra("quiz", quiz)).setup().get()
        detail.findViewById<View>(R.id.llScan)!!.performClick()
        val intent = shadowOf(detail).nextStartedActivity
        // Builds whichever screen the quiz's Scan button starts, so each form is scanned by its
        // own screen.
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(screen, intent).setup()
        val activity = controller.get()
        if (leaveAndReturn) {
            // Waits for the progress bar to hide, then lets the bind finish in real time and
            // looper time before pausing.
            idleUntil { activity.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
            Thread.sleep(1500)
            idleUntil(1) { false }
            controller.pause().resume()
        }
        // Set only now, so nothing earlier can read the sheet. A system property is process-wide,
        // so it is cleared after the wait.
        System.setProperty(ProcessCameraProvider.PICTURE_SETTING, picture)
        val scores = ScoreDB2025.getInstance(context)
        // Waits only for a part-1 row. The other rows are collected afterwards.
        idleUntil(seconds) { scores.getListFileNameByType(quiz.id, 1).isNotEmpty() }
        System.clearProperty(ProcessCameraProvider.PICTURE_SETTING)
        // Rows come in type order 1, 2, 3, so rows[0] is the part-1 row whenever one was saved.
        return activity to (1..3).flatMap { scores.getListFileNameByType(quiz.id, it) }
    }

    /**
     * Scans [picture] for a quiz of [form] whose one key code, "123", keys part 1 only (A B C D) and
     * whose sheet has no student code: nothing is saved. Returns the scan screen's waiting text.
     */
    fun scanUnknownCode(form: Int, picture: String): TextView {
        val quiz = quiz(form, 4, 0, 0, hasStdCode = 0)
        keys(quiz, "123", listOf(0, 1, 2, 3), emptyList(), emptyList())
        val (activity, rows) = scan(quiz, picture, seconds = 8)
        // Nothing may be saved for the unknown code within the 8 s.
        assertTrue(rows.isEmpty())
        return activity.findViewById(R.id.tvWaiting)!!
    }
}
