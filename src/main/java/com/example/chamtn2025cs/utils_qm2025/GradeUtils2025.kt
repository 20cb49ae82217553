/*
 * Scoring and file helpers for a mark-sheet reader. OpenCV turns a page image into a binary mask
 * with createThresh or createThreshBlack. The checkFill methods take that mask and a list of cell
 * rectangles, and pick the cell whose share of zero pixels is clearly lower than the others,
 * returning its index or a negative code. The rest saves and finds page images as PNG files under
 * a QuizMarker2025 folder, crops and scales thumbnails, copies files and draws QR codes. The
 * object keeps no mutable state.
 */
package com.example.chamtn2025cs.utils_qm2025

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
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Core.countNonZero
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object GradeUtils2025 {
    private const val appPrefix = "123456789"
    private const val version = "001"

    /**
     * Side length in pixels of the square QR bitmap made by generateQRCode.
     */
    private const val DEFAULT_WIDTH = 500

    // Rounds to two decimals, deciding on the third decimal digit
    fun roundNumber(num: Double): String {
        // Example: 0.125 gives value 125, so the third digit is 5 and digit2 is 12. Rounding up
        // gives 13 / 100 = 0.13, formatted as "0.13".
        val value = (num * 10.0.pow(3)).toLong()
        val digit31 = (value % 10).toInt()
        val digit2 = value / 10
        return try {
            val result = if(digit31<5)
                digit2 / 10.0.pow(2) else
                    (digit2 + 1)/ 10.0.pow(2)
            String.format(Locale.ENGLISH, "%.2f", result)
        } catch (e: Exception) {
            e.printStackTrace()
            "0.00"
        }
    }

    fun matToBitmap(mat: Mat): Bitmap {
        // The bitmap takes the Mat's width and height, so Utils.matToBitmap gets a target of
        // matching size.
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }

    /**
     * Each cell's score is the share of zero pixels in that rectangle, cut down to two decimals. A
     * cell is flagged when its score is more than 0.08 below the truncated average. Example:
     * scores 0.90, 0.88, 0.70, 0.91 give an average of 0.84. Only 0.70 is 0.14 below it, so the
     * method returns 2. It returns -1 when no cell is flagged.
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int{
        val listScore = mutableListOf<Double>()
        val listCount = mutableListOf<Int>()
        var score = 0.0
        rows.forEachIndexed { index, rect ->
            val sub = thresh.submat(rect)
            // A zero-area rectangle makes total 0, and the score becomes NaN. BigDecimal rejects
            // NaN with a NumberFormatException.
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            // The raw nonzero counts are kept apart from the scores so the tie case can compare
            // pixel totals.
            listCount.add(count)
            val fillScore = BigDecimal((total-count)/ total.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
            listScore.add(fillScore); score += fillScore
            sub.release()
        }
        val avgScore = BigDecimal(score/rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var idx = -1
        var count = 0
        listScore.forEachIndexed { index, fScore ->
            if(fScore - avgScore < -0.08) {
                idx = index; count++
            }
        }
        return when (count) {
            0 -> {
                -1
            }
            1 -> {
                idx
            }
            else -> {
                // When several cells are flagged, the winner is the rectangle with the most
                // nonzero pixels among all rows, not only the flagged ones. Rectangles of
                // different sizes are compared on raw counts.
                listCount.withIndex().maxByOrNull { it.value }?.index ?: -1
            }
        }
    }


    /**
     * Same scoring as checkFillQMSBD, but a cell is flagged at 0.04 below the average. When
     * several cells are flagged, the method returns the index of the lowest score. The strict
     * comparison keeps the first of equal minimums.
     */
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int{
        val listScore = mutableListOf<Double>()
        var score = 0.0
        rows.forEachIndexed { index, rect ->
            val sub = thresh.submat(rect)
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            val fillScore = BigDecimal((total-count)/ total.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
            listScore.add(fillScore); score += fillScore
            sub.release()
        }
        val avgScore = BigDecimal(score/rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var idx = -1
        var minIdx = -1
        var minValue = Double.MAX_VALUE
        var count = 0
        listScore.forEachIndexed { index, fScore ->
            if(fScore - avgScore < -0.04) {
                idx = index; count++
            }

            if(fScore < minValue){
                minValue = fScore
                minIdx = index
            }
        }
        return when (count) {
            0 -> {
                -1
            }
            1 -> {
                idx
            }
            else -> {
               minIdx
            }
        }
    }


    /**
     * Same scoring and 0.04 margin as checkFillQuizCode. It returns -2 when more than one cell is
     * flagged, so callers can tell several marks apart from none (-1).
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int{
        GradeUtils.matToBitmap(thresh)
        val listScore = mutableListOf<Double>()
        var score = 0.0
        rows.forEachIndexed { index, rect ->
            val sub = thresh.submat(rect)
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            val fillScore = BigDecimal((total-count)/ total.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
            listScore.add(fillScore); score += fillScore
            sub.release()
        }
        val avgScore = BigDecimal(score/rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var idx = -1
        var count = 0
        listScore.forEachIndexed { index, fScore ->
            if(fScore - avgScore < -0.04) {
                idx = index; count++
            }
        }
        return when (count) {
            0 -> {
                -1
            }
            1 -> {
                idx
            }
            else -> {
                -2
            }
        }
    }

    /**
     * Here the scores are rounded half up instead of truncated, and the cut-off is the mean minus
     * the population standard deviation. Example: 0.9, 0.9, 0.9, 0.6 give a mean of 0.83 and a
     * deviation of 0.13, so the reference is 0.70. Only index 3 falls below it. A deviation under
     * 0.04 means the cells look alike, and the method returns -1 before any cell is flagged.
     */
    fun checkFillQMP11(rows: List<Rect>, thresh: Mat): Int{
        GradeUtils.matToBitmap(thresh)
        val listScore = mutableListOf<Double>()
        var score = 0.0
        rows.forEachIndexed { index, rect ->
            val sub = thresh.submat(rect)
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            val fillScore = Math.round(((total-count)/ total.toDouble())*100)/100.0
            listScore.add(fillScore); score += fillScore
            sub.release()
        }
        val avgScore = Math.round((score/rows.size)*100)/100.0
        val s = listScore.map { (it-avgScore).pow(2) }.sum()
        val std = sqrt(s/rows.size)
        val refScore = avgScore - std
        var idx = -1
        var count = 0
        if(std < 0.04) return -1

        listScore.forEachIndexed { index, fScore ->
            if(fScore < refScore) {
                idx = index; count++
            }
        }

        return when (count) {
            0 -> {
                -1
            }
            1 -> {
                idx
            }
            else -> {
                -2
            }
        }
    }


    /**
     * Compares exactly two cells on unrounded scores. Any other count returns -1. Example: 0.85
     * and 0.70 differ by 0.15, which is at least 0.06, so the method returns 1, the lower one. A
     * difference under 0.06 returns -1.
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int{
        if(rows.size!=2) return -1
        val listScore = mutableListOf<Double>()
        rows.forEach { rect ->
            val sub = thresh.submat(rect)
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            val fillScore = (total-count)/ total.toDouble()
            listScore.add(fillScore)
            sub.release()
        }
        return if(abs(listScore[0] - listScore[1])<0.06) -1 else {
            if(listScore[0]<listScore[1]) 0 else 1
        }
    }

    /**
     * The returned index counts the skipped rectangles too, because Pair.first stores the position
     * in cols.
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int{
        var checkMin1: Int
        var checkMin2: Int
        var checkDiv: Int
        // Column indexes to skip and the divisor used for the mean/deviation
        when(column){
            0 -> {
                // A value of -1 never equals index, which starts at 0, so -1 means that no cell is
                // skipped.
                checkMin1 = -1
                checkMin2 = 1
                checkDiv = 11
            }
            1, 2 -> {
                checkMin1 = -1
                checkMin2 = 0
                checkDiv = 11
            }
            3 -> {
                checkMin1 = 1
                checkMin2 = 0
                checkDiv = 10
            }
            else -> {
                checkMin1 = -1
                checkMin2 = -1
                checkDiv = 12
            }
        }
        var index = 0
        val listScore = mutableListOf<Pair<Int, Double>>()
        var score = 0.0
        cols.forEachIndexed { _, rect ->
            if(index == checkMin2 || index == checkMin1){
                index++
                return@forEachIndexed
            }
            val sub = thresh.submat(rect)
            val total = sub.width() * sub.height()
            val count = countNonZero(sub)
            val fillScore = (((total-count)/ total.toDouble())*100).roundToInt()/100.0
            listScore.add(Pair(index, fillScore)); score += fillScore
            sub.release()
            index++
        }
        // The mean and deviation divide by checkDiv, not by listScore.size. Example: 12 rectangles
        // with column 3 leave 10 measured cells, matching checkDiv 10.
        val avgScore = score/checkDiv
        val ln = listScore.map { (it.second-avgScore).pow(2) }
        val sqrt = sqrt(ln.sum()/checkDiv)
        // A deviation below 0.04 returns -1. Otherwise the lowest-scoring measured cell wins, even
        // if it is only slightly low. An empty list also returns -1.
        if(sqrt<0.04) return -1
        val list = listScore.minByOrNull { it.second } ?: return -1
        return list.first
    }

    /**
     *  create Threshold
     */
    fun createThresh(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat{
        // An explicit c wins. Otherwise the offset is 5 for the default 41-pixel block and 10 for
        // any other block.
        val c = (if(block==41) 5.0 else 10.0).let { c ?: it }
        val gray = Mat(); val blur = Mat(); val thresh = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY) ;
        Imgproc.GaussianBlur(gray, blur, Size(3.0, 3.0), 2.0)
        // With the inverted binary mode, pixels darker than their local Gaussian-weighted mean
        // minus c become 255 and the rest become 0.
        Imgproc.adaptiveThreshold(blur, thresh, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, block, c)
        // Erosion with a size-by-size square shrinks the 255 regions, which removes specks and
        // thin lines thinner than the kernel.
        Imgproc.erode(thresh, thresh, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size)))
        return thresh
    }

    fun createThreshBlack(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat{
        val c = (if(block==41) 5.0 else 10.0).let { c ?: it }
        val gray = Mat(); val blur = Mat(); val thresh = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY) ;
        Imgproc.GaussianBlur(gray, blur, Size(3.0, 3.0), 2.0)
        // Non-inverted mean mode: pixels brighter than their local mean minus c become 255. The
        // erosion below then grows the dark areas instead.
        Imgproc.adaptiveThreshold(blur, thresh, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c)
        Imgproc.erode(thresh, thresh, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size)))
        return thresh
    }

    fun cropBitmapWithRatio(source: Bitmap, cropRatioStartX: Float, cropRatioStartY: Float, cropRatioWidth: Float, cropRatioHeight: Float): Bitmap {
        val newWidth = source.width
        val newHeight = source.height

        // Ratios are fractions of the source size, and each result is truncated. Example: a
        // 1000x2000 source with 0.248, 0.146, 0.477, 0.07 gives x 248, y 292, width 477 and height
        // 140. A region that reaches past the bitmap makes createBitmap throw.
        val startX = (newWidth * cropRatioStartX).toInt()
        val startY = (newHeight * cropRatioStartY).toInt()
        val width = (newWidth * cropRatioWidth).toInt()
        val height = (newHeight * cropRatioHeight).toInt()

        return Bitmap.createBitmap(source, startX, startY, width, height)
    }

    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        val displayMetrics = context.resources.displayMetrics
        // The target width is half the screen width, whatever the source size.
        val screenWidth = displayMetrics.widthPixels / 2

        val ratio = source.width.toFloat() / source.height.toFloat()
        // Example: a 540-pixel width and a 477x140 source (ratio about 3.41) give a height of 158.
        val newHeight = (screenWidth / ratio).toInt()

        return Bitmap.createScaledBitmap(source, screenWidth, newHeight, true)
    }

    /**
     * Crops a fixed band of the stored page, then scales it to half the screen width. A missing
     * file yields null. Any exception, including a null result from decodeFile, is caught, printed
     * and turned into null.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? = runCatching {
        getFilePNG(context, file)?.let {
            val bitmap = BitmapFactory.decodeFile(it.absolutePath)
            resizeBitmapKeepAspectRatio(context, cropBitmapWithRatio(bitmap,0.248f, 0.146f, 0.477f, 0.07f,))
        }
    }.onFailure { it.printStackTrace() }.getOrNull()

    fun getThumbnail(context: Context, file: String): Bitmap? = runCatching {
        getFilePNG(context, file)?.let {
            BitmapFactory.decodeFile(it.absolutePath)
        }
    }.onFailure { it.printStackTrace() }.getOrNull()


    fun getFilePNG(context: Context, file: String): File? = file(context,"$file.png")
    fun delete(context: Context, name: String){
        val file = getFilePNG(context, name)
        file?.let {
            it.delete()
        }
    }

    private fun file(context: Context, name: String, ): File? {
        // The first existing file wins, checked in this order: app files dir, external cache,
        // external storage root, then the private QuizMarker2025 directory.
        val file = File(context.filesDir, "QuizMarker2025/$name")
        val fileCache = File(context.externalCacheDir, "QuizMarker2025/$name")
        val fileSD = File(Environment.getExternalStorageDirectory(),"QuizMarker2025/$name")
        val fileOld = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name)
        return if (file.exists()) file
        else if(fileCache.exists()) fileCache
        else if(fileSD.exists()) fileSD
        else if(fileOld.exists()) fileOld
        else null
    }

    fun getFileSave(context: Context, name: String, isExternal: Boolean = false, quizName: String?=null): File? {
        // Strips the characters \ / + ~ ^ % @ * from the name, so "a/b*c.png" becomes "abc.png".
        // quizName is used as given.
        val fileName = name.replace(Regex("""[\\/+~\^%@*]"""), "")

        val folder = if(isExternal){
            if(quizName.isNullOrEmpty()) File(Environment.getExternalStorageDirectory(),"QuizMarker2025") else
                File(Environment.getExternalStorageDirectory(),"QuizMarker2025/$quizName")
        }
        else
            File(context.filesDir, "QuizMarker2025")

        if(!folder.exists()){
            // mkdirs creates any missing parent folders. If creation fails, this returns null.
            if (!folder.mkdirs()) return null
        }

        return File(folder, fileName)
    }

    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?){
        // Null arguments, or a copy onto the same path, do nothing.
        if(file == null || fileDst == null) return
        if(file.absolutePath == fileDst.absolutePath) return
        var inStream: FileChannel? = null
        var outStream: FileChannel? = null
        // If opening the destination fails, the already opened source channel is closed before the
        // exception is rethrown.
        runCatching {
            inStream = FileInputStream(file).channel
            // FileOutputStream empties an existing destination before the copy starts.
            outStream = FileOutputStream(fileDst).channel
        }.onFailure { inStream?.close() }.getOrThrow()
        runCatching {
            // A single transferTo call may copy fewer bytes than size, and the return value is not
            // checked. A failed open is passed on to the caller.
            inStream?.transferTo(0, inStream!!.size(), outStream)
        }.onFailure {
            inStream?.close()
            outStream?.close()
            throw it
        }

        // Both channels are closed only after a transfer that did not throw.
        inStream?.close()
        outStream?.close()
    }

    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
       // Saves to the internal QuizMarker2025 folder, since isExternal keeps its default. A null
       // folder skips the save, and write errors are logged, not thrown.
       getFileSave(context, "$name.png")?.let { file ->
            try {
                val fos = FileOutputStream(file)
                val bos = BufferedOutputStream(fos)
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.flush()
                bos.close()
            } catch (e: Throwable) {
                Log.w("TAG", "Error saving image file: " + e.message)
            }
        }
    }

    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        val barcodeEncoder = BarcodeEncoder()
        // Encodes the text as a square QR image. A WriterException from the encoder goes to the
        // caller.
        return barcodeEncoder.encodeBitmap(encode, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH)
    }
}
