/*
 * Grades bubble answer sheets and handles the image files the grading uses. createThresh turns a
 * BGR sheet image into a binary mask in which dark ink becomes non-zero. The checkFill functions
 * measure bubble rectangles in such a mask and return the index of the marked one, -1 for no mark,
 * or a fallback when several cells look marked. The remaining helpers find PNGs across several
 * storage folders, save and copy files, crop and scale thumbnails, and draw QR codes.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log

import com.example.chamtn2025cs.utils.GradeUtils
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
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object GradeUtilsTNMK2025 {

    private const val DEFAULT_WIDTH = 500

    private const val version = "001"
    private const val appPrefix = "123456789"


    /**
     * Scales by 1000 and truncates to Long, so digits past the third decimal are dropped before
     * the third decimal rounds half up; for example 1.2367 gives t = 1236 and m = 6, so the result
     * is 124 hundredths, "1.24".
     */
    fun roundNumber(num: Double): String {
        val t = (num * 10.0.pow(3)).toLong()
        val m = (t % 10).toInt()
        val ans: Double
        ans = if (m < 5) {
            (t / 10).toDouble()
        } else {
            ((t / 10) + 1).toDouble()
        }
        return try {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
            String.format(Locale.ENGLISH, "%.2f", (ans / 10.0.pow(2)))
        } catch (e: Exception) {
            e.printStackTrace()
            "0.00"
        }
    }

    fun matToBitmap(mat: Mat): Bitmap {
        // Utils.matToBitmap needs a bitmap of exactly the Mat's cols by rows, so the bitmap is
        // sized from the Mat.
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    /**
     * Each cell's rate is its share of zero pixels, so a cell with more ink has a lower rate. A
     * cell counts as marked when its rate is more than 0.04 below the average. For example, rates
     * 0.90, 0.88, 0.60 and 0.89 give an average of 0.81, and only index 2 passes. Several
     * candidates fall back to the lowest rate, and the first such cell wins a tie. rows must not
     * be empty, because 0/0 gives NaN, which BigDecimal rejects.
     */
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {
        val rates = mutableListOf<Double>()
        var sum = 0.0
        for (row in rows) {
            // submat takes row range then column range, so each Rect must lie inside thresh; the
            // view shares thresh's pixels.
            val mat = thresh.submat(row.y, row.y + row.height, row.x, row.x + row.width)
            val total = mat.width() * mat.height()
            val count = Core.countNonZero(mat)

            val rate = (total - count).toDouble() / total.toDouble()
            // RoundingMode.DOWN truncates to two decimals, so 0.879 becomes 0.87.
            val rounded = BigDecimal(rate).setScale(2, RoundingMode.DOWN).toDouble()
            rates.add(rounded)
            sum += rounded

            mat.release()
        }
        val avg = BigDecimal(sum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        var trueCount = 0
        var minVal = Double.MAX_VALUE
        var findex = -1
        var minIndex = -1

        rates.forEachIndexed { index, rate ->
            if ((rate - avg) < -0.04) {
                findex = index
                trueCount++
            }
            if (rate < minVal) {
                minVal = rate
                minIndex = index
            }
        }

        if (trueCount == 0) return -1
        if (trueCount == 1) return findex

        return minIndex
    }

    /**
     * Uses the same rates as checkFillQuizCode with a wider 0.08 margin. When several cells pass,
     * it returns the cell with the most non-zero pixels across all rows, not only across the
     * candidates. Raw counts are compared, so a larger rectangle weighs more.
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        val rates = mutableListOf<Double>()
        val counts = mutableListOf<Int>()
        var sum = 0.0
        for (row in rows) {
            val mat = thresh.submat(row.y, row.y + row.height, row.x, row.x + row.width)
            val total = mat.width() * mat.height()
            val count = Core.countNonZero(mat)

            counts.add(count)

            val rate = (total - count).toDouble() / total.toDouble()
            val rounded = BigDecimal(rate).setScale(2, RoundingMode.DOWN).toDouble()
            rates.add(rounded)
            sum += rounded

            mat.release()
        }
        val avg = BigDecimal(sum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        var trueCount = 0
        var findex = -1

        rates.forEachIndexed { index, rate ->
            if ((rate - avg) < -0.08) {
                findex = index
                trueCount++
            }
        }

        if (trueCount == 0) return -1
        if (trueCount == 1) return findex

        // indexOf returns the first index holding the maximum, so ties go to the earliest cell.
        return counts.maxBy { it }.let {
            counts.indexOf(it)
        }
    }

    /**
     * Marks a cell when its rate is below the mean minus the population standard deviation. It
     * returns -2, not a guess, when several cells qualify. For example, rates 0.9, 0.9, 0.9 and
     * 0.5 give a mean of 0.8 and a deviation of about 0.17, so the cutoff is about 0.63 and the
     * result is index 3.
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        val rates = mutableListOf<Double>()
        var sum = 0.0
        for (row in rows) {
            val mat = thresh.submat(row.y, row.y + row.height, row.x, row.x + row.width)
            val total = mat.width() * mat.height()
            val count = Core.countNonZero(mat)

            val rate = (total - count).toDouble() / total.toDouble()
            val rounded = (Math.round(rate * 100.0) / 100.0)
            rates.add(rounded)
            sum += rounded

            mat.release()
        }
        val avg = Math.round((sum / rows.size) * 100.0) / 100.0
        val rateCompare = rates.map { (it - avg).pow(2) }
        val std = sqrt(rateCompare.sum() / rows.size)
        // A spread under 0.04 means all cells look alike, so the row is treated as unmarked.
        if(std < 0.04) return -1
        val correct = avg - std

        var trueCount = 0
        var findex = -1

        rates.forEachIndexed { index, rate ->
            if (rate < correct) {
                findex = index
                trueCount++
            }
        }

        if (trueCount == 0) return -1
        if (trueCount == 1) return findex

        return -2
    }


    /**
     * Compares exactly two cells using unrounded rates; any other count returns -1.
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        GradeUtils.matToBitmap(thresh)
        val rates = mutableListOf<Double>()
        if(rows.size != 2) return -1

        for (row in rows) {
            val mat = thresh.submat(row.y, row.y + row.height, row.x, row.x + row.width)
            val total = mat.width() * mat.height()
            val count = Core.countNonZero(mat)

            val rate = (total - count).toDouble() / total.toDouble()
            rates.add(rate)
            mat.release()
        }
        // Differences under 0.06 count as undecided; otherwise the darker cell wins, so 0.85
        // against 0.70 returns 1.
        if (abs(rates[0] - rates[1]) < 0.06) return -1

        return if (rates[0] < rates[1]) {
            0
        } else 1

    }


    /**
     * Returns the original index of the lowest-rate cell among those kept for this column. A
     * column value outside 0..3 skips nothing and divides by 12.
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        var col1 = -1
        var col2 = -1
        var c = 12

        // Bỏ qua các ô không dùng tùy theo cột
        when (column) {
            0 -> {
                col2 = 1
                c = 11
            }

            1, 2 -> {
                col2 = 0
                c = 11
            }

            3 -> {
                col1 = 0
                col2 = 1
                c = 10
            }
        }


        val rates = mutableListOf<Pair<Int, Double>>()
        var sum = 0.0
        for ((index, v) in cols.withIndex()) {
            if (index == col2 || index == col1) continue
            val mat = thresh.submat(v.y, v.y + v.height, v.x, v.x + v.width)
            val total = mat.width() * mat.height()
            val count = Core.countNonZero(mat)

            val rate = (total - count).toDouble() / total.toDouble()
            val rounded = ((rate * 100.0).roundToInt() / 100.0)
            rates.add(Pair(index, rounded))
            sum += rounded

            mat.release()
        }
        // The mean and the deviation divide by c, not by rates.size, so they equal the true
        // statistics only when cols holds 12 rects.
        val avg = sum / c.toDouble()
        val rateCompare = rates.map { (it.second - avg).pow(2) }
        val std = sqrt(rateCompare.sum() / c.toDouble())
        if(std < 0.04) return -1
        var minRate = -1
        var minVal: Double? = null

        rates.forEach { e ->
            val v = minVal
            // The comparison is strict, so the earliest index keeps a tied minimum.
            if (v == null || (v.compareTo(e.second) > 0)) {
                minRate = e.first
                minVal = e.second
            }
        }

        return minRate
    }

    /**
     * The sheet goes to grayscale, gets a 3x3 Gaussian blur with sigma 2, then gets an inverted
     * Gaussian adaptive threshold. A pixel becomes 255 when it is darker than its block's weighted
     * mean minus cval. block must be odd and above 1, and paper must have three channels. Erosion
     * then shrinks the white ink regions and removes specks smaller than the kernel.
     */
    fun createThresh(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat {
        val blurSize = Size(3.0, 3.0)
        val grayMat = Mat()
        val mat = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, grayMat, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(grayMat, blurred, blurSize, 2.0)

        // When c is not given, the offset is 5 for the default block of 41 and 10 for any other
        // block.
        val cval = c ?: if (block == 41) 5.0 else 10.0

        Imgproc.adaptiveThreshold(
            blurred, mat, 255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            block,
            cval
        )
        // Tạo kernel xói mòn
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size))
        // Áp dụng xói mòn với kernel
        Imgproc.erode(mat, mat, kernel)
        return mat
    }

    /**
     * Differs from createThresh by using the plain block mean and no inversion. Paper becomes 255
     * and dark marks become 0, so the erosion here enlarges the dark areas.
     */
    fun createThreshBlack(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        val blurSize = Size(3.0, 3.0)
        val grayMat = Mat()
        val mat = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, grayMat, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(grayMat, blurred, blurSize, 2.0)

        val cval = c ?: if (block == 41) 5.0 else 10.0

        Imgproc.adaptiveThreshold(
            blurred, mat, 255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY,
            block,
            cval
        )
        // Tạo kernel xói mòn
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size))
        // Áp dụng xói mòn với kernel
        Imgproc.erode(mat, mat, kernel)
        return mat
    }

    /**
     * Ratios are fractions of the source size, truncated to whole pixels; for example, a
     * 1000-pixel-wide source with start 0.248 begins at x = 248. createBitmap throws if the region
     * runs past the source or has zero size.
     */
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        // Kích thước ban đầu của ảnh
        val originalWidth = source.width
        val originalHeight = source.height

        // Tính toán tọa độ và kích thước vùng cắt
        val startX = (originalWidth * cropRatioStartX).toInt()
        val startY = (originalHeight * cropRatioStartY).toInt()
        val width = (originalWidth * cropRatioWidth).toInt()
        val height = (originalHeight * cropRatioHeight).toInt()

        // Cắt ảnh
        return Bitmap.createBitmap(source, startX, startY, width, height)
    }

    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        // The width is half the screen width, and the height follows the source aspect ratio; for
        // example, a 1080-pixel screen and an 800x200 source give 540x135.
        val targetWidth = context.resources.displayMetrics.widthPixels / 2

        val aspectRatio = source.width.toFloat() / source.height.toFloat()
        val targetHeight = (targetWidth / aspectRatio).toInt()

        // Create and return the resized bitmap
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    /**
     * Cuts a fixed band from the stored PNG and scales it for display. Any failure, such as a
     * missing or undecodable image, is printed and ends in null.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        try {
            val filePNG = getFilePNG(context, file)
            return if (filePNG != null) {
                val bitmap = BitmapFactory.decodeFile(filePNG.absolutePath)
                val startX = 0.248f             // Cắt bắt đầu từ 24.8% chiều rộng
                val startY = 0.146f             // Cắt bắt đầu từ 14.6% chiều cao
                val cropWidth = 0.477f          // Chiều rộng vùng cắt là 47.7% chiều rộng ảnh gốc
                val cropHeight = 0.07f          // Chiều cao vùng cắt là 7% chiều cao ảnh gốc
                resizeBitmapKeepAspectRatio(context, cropBitmapWithRatio(bitmap, startX, startY, cropWidth, cropHeight))
            } else {
                null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun getThumbnail(context: Context, file: String): Bitmap? {
        try {
            val filePNG = getFilePNG(context, file)
            return if (filePNG != null) {
                val bitmap = BitmapFactory.decodeFile(filePNG.absolutePath)
                bitmap
            } else {
                null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun getFilePNG(context: Context, file: String) = GradeUtilsTNMK2025.file(context, "$file.png")

    fun delete(context: Context, name: String) {
        getFilePNG(context, name)?.delete()
    }

    /**
     * Checks four places in order and returns the first that exists, or null: the internal files
     * folder, the external cache, the shared external storage root, and the private directory from
     * getDir.
     */
    private fun file(context: Context, name: String): File? {
        val file = File(context.filesDir, "QuizMarker2025/$name")

        val fileDeLicat =
            File(context.getExternalCacheDir(), "QuizMarker2025/$name")

        val file1 = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$name")

        val fileTest = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name)

        if (!file.exists()) {
            if (fileDeLicat.exists()) {
                return fileDeLicat
            } else if (file1.exists()) {
                return file1
            } else if (fileTest.exists()) {
                return fileTest
            }
            return null
        }
        return file
    }

    fun getFileSave(context: Context, name: String,isExternal:Boolean = false,quizName: String? = null): File? {
        // Strips the characters \ / + ~ ^ % @ * so the name cannot add path segments.
        val s = name.replace("[\\\\/+~^%@*]".toRegex(), "")
        val file: File
        if (isExternal){
            file = if (quizName == null || quizName.isEmpty()){
                File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            }
            else{
                File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$quizName")
            }
        }
        else {
            // The internal target is the folder that file() checks first, so a bitmap saved here
            // is found again by getFilePNG.
            file = File(context.filesDir, "QuizMarker2025")
        }
        // mkdirs also creates a missing QuizMarker2025 parent folder.
        return if (file.exists() || file.mkdirs()) {
            File(file, s)
        } else null
    }

    /**
     * Does nothing when either file is null or both paths match. The destination is created or
     * overwritten and then filled by a channel transfer. On failure, the open channels are closed
     * and the error is rethrown.
     */
    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        if (file != null && fileDst != null) {
            if (file.absolutePath != fileDst.absolutePath) {
                var inChannel: FileChannel? = null
                var outChannel: FileChannel? = null
                try {
                    inChannel = FileInputStream(file).channel
                    outChannel = FileOutputStream(fileDst).channel
                } catch (e: Throwable) {
                    inChannel?.close()
                    throw e
                }
                if (inChannel != null) {
                    try {
                        inChannel.transferTo(0L, inChannel.size(), outChannel!!)
                    } catch (e: Throwable) {
                        inChannel.close()
                        outChannel?.close()
                        throw e
                    }
                }
                inChannel?.close()
                if (outChannel == null) return
                outChannel.close()
            }
        }
    }

    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
        // PNG is lossless, so the quality value 100 has no effect. A null target skips the save,
        // and write errors are only logged.
        getFileSave(context, "$name.png")?.let { file ->
            try {
                BufferedOutputStream(FileOutputStream(file)).apply {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)
                    flush()
                    close()
                }
            } catch (e: Throwable) {
                Log.w("TAG", "Error saving image file: " + e.message)
            }
        }
    }

    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        val barcodeEncoder = BarcodeEncoder()
        // Produces a square QR bitmap, DEFAULT_WIDTH pixels on each side, and throws
        // WriterException when the text cannot be encoded.
        return barcodeEncoder.encodeBitmap(encode, com.google.zxing.BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH)
    }
}
