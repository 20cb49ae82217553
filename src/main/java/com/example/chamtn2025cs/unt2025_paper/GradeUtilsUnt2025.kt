/*
 * Stateless OpenCV and Android helpers that turn a photographed page into binary masks, decide
 * which of several rectangles on a mask is filled, and store and load PNG images under a
 * QuizMarker2025 folder. A caller builds a mask with createThresh or createThreshBlack. It then
 * passes lists of rectangles on that mask to one of the checkFill methods, which returns an index
 * or a negative code. saveBitmap writes through getFileSave into filesDir/QuizMarker2025, the
 * first place that the private file lookup searches, so getThumbnail, getThumbnailCrop and delete
 * find saved images there. No mutable state is shared between calls.
 */
package com.example.chamtn2025cs.unt2025_paper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log

import com.example.chamtn2025cs.utils.GradeUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.channels.FileChannel
import java.util.Locale

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object GradeUtilsUnt2025 {
    private val appPrefix: String = "123456789"
    private val version: String = "001"

    /**
     * Rounds to two decimals by hand, half-up on the third decimal. For example, 0.125 becomes
     * 125, whose last digit 5 bumps 12 to 13, giving "0.13". Digits beyond the third are dropped
     * by the truncating toLong before any rounding happens.
     */
    fun roundNumber(num: Double) : String {
        // toLong truncates toward zero, so for negative input the remainder below is zero or
        // negative and always under 5. The value is then simply truncated: -0.125 gives -0.12.
        val tempNum = (num * (10.0.pow(3))).toLong()
        val tempRound = if ((tempNum % 10).toInt() < 5) {
            (tempNum / 10).toDouble() / 10.0.pow(2)
        } else {
            (tempNum / 10 + 1).toDouble() / 10.0.pow(2)
        }
        var result = "0.00"
        try{
            // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
            result = "%.2f".format(Locale.ENGLISH,tempRound)
        }catch (e: Exception){
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns a new ARGB_8888 bitmap with the Mat's column and row counts as its size; the Mat
     * itself is left untouched.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        // Convert back to bitmap
        val newbmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, newbmp)
        return newbmp
    }

    /**
     * Scores each rectangle by the share of zero pixels in it, truncated to two decimals. On a
     * mask from createThresh, dark ink becomes non-zero, so a filled box scores lower. Returns -1
     * when no row stands out, the single outlier when exactly one does, and otherwise the
     * lowest-scoring row.
     */
    fun checkFillQuizCode(rows: List<Rect?>, thresh: Mat): Int {
        var meanRu = 0.0
        val calc = mutableListOf<Double?>()
        for (row in rows) {
            val roi = thresh.submat(row);
            val total = roi.width() * roi.height()
            // Despite its name, this holds the count of zero pixels: total minus the non-zero
            // count.
            val nonZero = total - Core.countNonZero(roi)
            val ru = BigDecimal(nonZero.toDouble() / total).setScale(2, RoundingMode.DOWN)
            calc.add(ru.toDouble())
            meanRu += ru.toDouble()
            roi.release()
        }
        // An empty list makes this 0/0 = NaN, and BigDecimal(NaN) throws NumberFormatException.
        meanRu = BigDecimal(meanRu / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var result = -1

        var idxFoundMax = -1
        var maxF = Double.MAX_VALUE
        var countersLow = 0
        for ((i, e) in calc.withIndex()) {
            // A row is low when it sits more than 0.04 under the mean. For example, with scores
            // [0.90, 0.80, 0.91] the mean truncates to 0.87, and only 0.80 (-0.07) qualifies, so
            // index 1 is returned.
            if (e?.minus(meanRu)?.let { it < -0.04 } == true) {
                countersLow ++
                idxFoundMax = i
            }
            // tìm giá trị min
            if (e != null) {
                // The strict comparison keeps the first index when several rows share the minimum.
                if (e < maxF) {
                    maxF = e
                    result = i
                }
            };
        }
        result = if(countersLow == 0) -1 else if(countersLow == 1) idxFoundMax else result
        return result
    }

    fun checkFillQMSBD(rows: List<Rect?>, thresh: Mat): Int {
        var meanRu = 0.0
        val calc = mutableListOf<Double?>()
        val nonZeros = mutableListOf<Int>()
        for (row in rows) {
            val roi = thresh.submat(row);
            val total = roi.width() * roi.height()
            val nonZero = Core.countNonZero(roi)
            nonZeros.add(nonZero)
            val ru = BigDecimal((total-nonZero).toDouble() / total).setScale(2, RoundingMode.DOWN)
            calc.add(ru.toDouble())
            meanRu += ru.toDouble()
            roi.release()
        }
        meanRu = BigDecimal(meanRu / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var result = -1

        var idxFoundMax = -1
        var countersLow = 0
        for ((i, e) in calc.withIndex()) {
            // The same outlier test as checkFillQuizCode, but with a wider 0.08 margin below the
            // mean.
            if (e?.minus(meanRu)?.let { it < -0.08 } == true) {
                countersLow ++
                idxFoundMax = i
            }
        }

        result = when (countersLow) {
            0 -> -1
            1 -> idxFoundMax
            else -> {
                // Row with the most non-zero pixels
                var _max : IndexedValue<Int>? = null;
                // With two or more outliers, this picks the row with the most non-zero pixels over
                // all rows, not only the outliers, keeping the first on ties. For equal-sized
                // rectangles, that is the row with the lowest zero-pixel share.
                nonZeros.withIndex().forEach { f ->
                    if (_max != null) {
                        if (_max!!.value < f.value) {
                            _max = f;
                        }
                    } else _max = f
                }

                _max?.index ?: -1
            }
        }
        return result
    }

    /**
     * Marks a row as filled when its zero-pixel share falls more than one population standard
     * deviation below the mean. Shares and the mean are rounded half-up to two decimals. Returns
     * -1 for no clear mark, the index for exactly one mark, and -2 when several rows qualify.
     */
    fun checkFillQMP1(rows: List<Rect?>, thresh: Mat): Int {
        var tb = 0.0
        val calc = mutableListOf<Double?>()

        for (row in rows) {
            val roi = thresh.submat(row)
            val total = roi.width() * roi.height().toDouble()
            val nonZero = total - Core.countNonZero(roi)
            val ru = Math.round(nonZero / total * 100) / 100.0
            calc.add(ru)
            tb += ru
            roi.release()
        }
        tb = Math.round(tb / rows.size * 100) / 100.0

        val linhHoa = calc.map { (it?.minus(tb))?.pow(2) }
        // Population standard deviation: the sum of squared deviations divided by the row count,
        // then the square root.
        val sqrtLinhHoa = Math.sqrt(linhHoa.sumOf { it ?: 0.0 } / rows.size)

        val maxData = (tb - sqrtLinhHoa)

        // A spread under 0.04 means every row looks alike, so nothing counts as marked.
        if (sqrtLinhHoa < 0.04)
            return -1
        var countersLow = 0
        var idxFoundMax = -1
        for ((i, e) in calc.withIndex()) {
            // For example, [0.9, 0.9, 0.9, 0.5] gives a mean of 0.80 and a deviation of about
            // 0.173. The cutoff is then about 0.627, so only index 3 qualifies.
            if (e?.let { it < maxData } == true) {
                countersLow++
                idxFoundMax = i
            }
        }
        val result = when (countersLow) {
            0 -> -1
            1 -> idxFoundMax
            else -> -2
        }

        return result
    }

    /**
     * Compares exactly two rectangles by their unrounded zero-pixel share. Returns -1 when the two
     * are within 0.06 of each other, else the index of the lower one. For example, 0.70 against
     * 0.85 returns 0.
     */
    fun checkFillQMP2(rows: List<Rect?>, thresh: Mat): Int {
        GradeUtils.matToBitmap(thresh)
        // Any other count of rectangles is treated as undecidable.
        if (rows.size != 2)
            return -1
        val calc = mutableListOf<Double>()
        for (row in rows) {
            val roi = thresh.submat(row)
            val total = roi.width() * roi.height().toDouble()
            val nonZero = total - Core.countNonZero(roi)
            val ru = nonZero / total
            calc.add(ru)
            roi.release()
        }

        val first = calc[0]
        val second = calc[1]
        return if (abs(first - second) < 0.06)
            -1
        else
            if (first < second) 0 else 1
    }


    /**
     * Finds the lowest-scoring rectangle in one column after leaving out fixed row indexes per
     * column. It returns -1 when the spread of scores is under 0.04.
     */
    fun checkFillQMP3(cols: List<Rect?>, thresh: Mat, column: Int): Int {
        // The counts line up with 12 rectangles per column. Columns 0 to 2 drop one index and use
        // 11 rows, column 3 drops indexes 0 and 1 and uses 10 rows, and any other column drops
        // none and uses 12.
        val numberRows = when(column){
            0 -> 11
            1 -> 11
            2 -> 11
            3 -> {
                10
            }
            else ->{
                12
            }
        }
        // Row indexes left out of the calculation for each column
        val skipRow = when(column){
            0 -> 1
            1 -> 0
            2 -> 0
            3 -> {
                0
            }
            else ->{
                -1
            }
        }
        val skipRow2 = when(column){
            0 -> -1
            1 -> -1
            2 -> -1
            3 -> {
                1
            }
            else ->{
                -1
            }
        }
        var tb = 0.0
        val calc = mutableListOf<Pair<Int,Double?>?>()

        for ((index, row) in cols.withIndex()) {
            // A skip value of -1 never matches an index, so no row is left out for that column.
            if(index == skipRow || index == skipRow2) continue
            val roi = thresh.submat(row)

            val total = roi.width() * roi.height().toDouble()
            val nonZero = total - Core.countNonZero(roi)
            var ru = (nonZero / total) * 100
            ru = (ru.roundToInt()) / 100.0
            calc.add(Pair(index,ru))
            tb += ru
            roi.release()
        }
        // The mean and the deviation divide by the fixed numberRows, not by how many rectangles
        // were actually scored.
        tb = tb / numberRows

        val linhHoa = calc.map { (it?.second?.minus(tb))?.pow(2) }
        val sqrtLinhHoa = Math.sqrt(linhHoa.sumOf { it ?: 0.0 } / numberRows)

        if (sqrtLinhHoa < 0.04)
            return -1

        // minByOrNull keeps the first minimum. The pair's first element is the rectangle's
        // position in cols, so skipped rows do not shift the returned index.
        val minCheck = calc.minByOrNull {  it!!.second!! }

        return minCheck?.first ?: -1
    }

    /**
     * Input must be a 3-channel BGR Mat. It is grayscaled, blurred with a 3x3 Gaussian, and
     * adaptively thresholded, then eroded. The caller owns the returned Mat.
     */
    fun createThresh(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat {
        // An explicit c wins; otherwise the subtracted constant is 5 for the default 41-pixel
        // block and 10 for any other. OpenCV requires block to be odd and greater than 1.
        val value = when {
            c != null -> c
            block == 41 -> 5.0
            else -> 10.0
        }
        val outputMatThresh = Mat()
        val outputMatRun1 = Mat()
        val outputMatRun2 = Mat()
        Imgproc.cvtColor(paper, outputMatRun1, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(outputMatRun1, outputMatRun2, Size(3.0, 3.0), 2.0)
        // With the inverse threshold, pixels darker than their Gaussian-weighted neighbourhood
        // minus the constant become 255, so marks are white on black.
        Imgproc.adaptiveThreshold(outputMatRun2, outputMatThresh, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, block, value);

        // Erode with a rectangular kernel
        val kernel: Mat =
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, org.opencv.core.Size(size, size))
        // Erosion with a size-by-size square shrinks the white regions, removing specks and lines
        // thinner than the kernel.
        Imgproc.erode(outputMatThresh, outputMatThresh, kernel)

        return outputMatThresh
    }

    /**
     * Same pipeline as createThresh, but uses a mean-based, non-inverted threshold, so dark
     * content ends up as 0.
     */
    fun createThreshBlack(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat {
        val value = when {
            c != null -> c
            block == 41 -> 5.0
            else -> 10.0
        }
        val outputMatThresh = Mat()
        val outputMatRun1 = Mat()
        val outputMatRun2 = Mat()
        Imgproc.cvtColor(paper, outputMatRun1, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(outputMatRun1, outputMatRun2, Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(outputMatRun2, outputMatThresh, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, value);

        // Erode with a rectangular kernel
        val kernel: Mat =
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, org.opencv.core.Size(size, size))
        // Here the white areas are the background, so eroding them thickens the dark regions.
        Imgproc.erode(outputMatThresh, outputMatThresh, kernel)

        return outputMatThresh
    }

    /**
     * Ratios are fractions of the source size, truncated to whole pixels. For example, a 1000x2000
     * source with 0.248, 0.146, 0.477 and 0.07 gives x 248, y 292, width 477 and height 140.
     * Bitmap.createBitmap throws if that area exceeds the source.
     */
    fun cropBitmapWithRatio(source: Bitmap, cropRatioStartX: Float, cropRatioStartY: Float, cropRatioWidth: Float, cropRatioHeight: Float): Bitmap {
        val width = source.width
        val height = source.height

        val startX = (width * cropRatioStartX).toInt()
        val startY = (height * cropRatioStartY).toInt()
        val croppedWidth = (width * cropRatioWidth).toInt()
        val croppedHeight = (height * cropRatioHeight).toInt()

        return Bitmap.createBitmap(source, startX, startY, croppedWidth, croppedHeight)
    }

    /**
     * The width becomes half the screen width and the height keeps the aspect ratio. For example,
     * a 1080-pixel screen and a 477x140 source give 540x158.
     */
    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        val targetWidth = context.resources.displayMetrics.widthPixels / 2
        val targetHeight = (targetWidth / (source.width.toFloat() / source.height)).toInt()

        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    /**
     * Any failure, including a file that does not decode, is printed and turned into a null
     * result.
     */
    fun getThumbnailCrop(context: Context, file : String): Bitmap? {
        try {
            getFilePNG(context, file)?.let {
                val bitmap = BitmapFactory.decodeFile(it.absolutePath)
                return resizeBitmapKeepAspectRatio(
                    context,
                    cropBitmapWithRatio(
                        bitmap,
                        0.248f,
                        0.146f,
                        0.477f,
                        0.07f
                    )
                )
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns null when no PNG is found, and passes on BitmapFactory's null when the file cannot
     * be decoded.
     */
    fun getThumbnail(context: Context, file : String): Bitmap? {
        try {
            getFilePNG(context, file)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun getFilePNG(context: Context, file: String): File? {
        return file(context, "$file.png")
    }

    fun delete(context: Context, name: String){
        getFilePNG(context, name)?.delete()
    }

    /**
     * Checks four places in a fixed order and returns the first existing file: filesDir, the
     * external cache dir, the external storage root, and then the app's private QuizMarker2025
     * directory.
     */
    private fun file(context: Context, name: String): File? {
        val fileAppFiles = File(context.filesDir, "QuizMarker2025/" + name)
        val fileAppCache = File(context.externalCacheDir, "QuizMarker2025/" + name)
        val fileExternal = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/" + name)
        val fileOld = File(context.getDir("QuizMarker2025",Context.MODE_PRIVATE), name)

        return if (fileAppFiles.exists()) {
            fileAppFiles
        } else if (fileAppCache.exists()) {
            fileAppCache
        } else if (fileExternal.exists()) {
            fileExternal
        }
        else if (fileOld.exists()) {
            fileOld
        } else null
    }

    /**
     * Returns a File in the target folder without creating the file itself, or null if the folder
     * cannot be made.
     */
    fun getFileSave(context: Context, name: String, isExternal : Boolean = false, quizName: String? = null): File? {
        // Strips the characters backslash, slash, +, ~, ^, %, @ and *. For example, "a/b*c.png"
        // becomes "abc.png".
        val _name = name.replace("""[\\/+~^%@*]""".toRegex(), "")
        val folder = when {
            isExternal ->
                if(quizName.isNullOrEmpty()) File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
                else File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$quizName")
            else -> File(context.filesDir, "QuizMarker2025")
        }

        if (!folder.exists() && !folder.mkdirs()) {
            return null
        }
        return File(folder, _name)
    }

    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        // Null arguments, or a source and target with the same absolute path, make the copy a
        // no-op.
        if (file == null || fileDst == null || file.absolutePath == fileDst.absolutePath) {
            return
        }
        var inputChannel: FileChannel? = null
        var outputChannel: FileChannel? = null
        // Failures while opening or copying are passed on; the channels are still closed
        try {
            inputChannel = FileInputStream(file).channel
            outputChannel = FileOutputStream(fileDst).channel
        } catch (e: Throwable) {
            inputChannel?.close()
            throw e
        }
        if (inputChannel != null) {
            try {
                inputChannel.transferTo(0, inputChannel.size(), outputChannel)
            } catch (e: Throwable) {
                inputChannel.close()
                outputChannel?.close()
                throw e
            }
        }
        inputChannel?.close()
        outputChannel?.close()
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. An existing file of the same
     * name is overwritten. If the folder cannot be made, nothing is written, and write errors are
     * only logged.
     */
    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
        val fileSave = getFileSave(context, "${name}.png", false, null)
        if (fileSave != null) {
            try {
                BufferedOutputStream(FileOutputStream(fileSave)).let { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                    out.close()
                }
            } catch (e: Throwable) {
                Log.w("TAG", "Error saving image file: " + e.message)
            }
        }
    }

    /**
     * Encodes the text as a square QR code bitmap, DEFAULT_WIDTH pixels on each side; ZXing throws
     * WriterException if encoding fails.
     */
    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        return BarcodeEncoder().encodeBitmap(encode, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH)
    }

    /**
     * Used as both the width and the height of generated QR codes.
     */
    private const val DEFAULT_WIDTH = 500
}
