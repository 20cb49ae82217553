/*
 * Decides which of several rectangular cells in a binarized OpenCV image is marked, and saves,
 * finds, crops and copies the PNG images involved. createThresh or createThreshBlack turn a BGR
 * image into a binary Mat. Callers pass that Mat with cell Rects to one of the checkFill methods,
 * which return a cell index or a negative code. saveBitmap writes PNGs through getFileSave into
 * the internal QuizMarker2025 folder, and getFilePNG, getThumbnail and getThumbnailCrop find them
 * again through the private folder search in file. The object holds no mutable state, so calls may
 * come in any order.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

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
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object GradeUtilsQM2025OTTLN {
    private const val DEFAULT_WIDTH = 500
    private const val version = "001"
    private const val appPrefix = "123456789"

    /**
     * Rounds half up at the second decimal from the first three decimals only, because toLong
     * drops every digit after the third. Example: 0.125 gives 125, the third digit 5 rounds 12 up
     * to 13, and the result is "0.13". For negative input the remainder is zero or negative, so
     * that branch never rounds away from zero.
     */
    fun roundNumber(num: Double): String {
        // Chuyển đổi số thành số nguyên giữ ba chữ số sau dấu thập phân
        val numStr = (num * 1000).toLong()  // Nhân với 1000 để giữ 3 chữ số thập phân

        // Lấy chữ số thứ 3 sau dấu thập phân
        val thirdDecimal = (numStr % 10).toInt()

        // Bỏ chữ số thứ 3 bằng cách chia 10
        val number = (numStr / 10)

        // Nếu chữ số thứ 3 sau dấu thập phân < 5, giữ nguyên, nếu >= 5, làm tròn lên
        val roundedNumber = if (thirdDecimal < 5) {
            number / Math.pow(10.0, 2.0)  // Giữ nguyên
        } else {
            (number + 1) / Math.pow(10.0, 2.0)  // Làm tròn lên
        }
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        return  try {
            String.format(Locale.ENGLISH, "%.2f", roundedNumber)
        }
        catch (e: Exception){
            e.printStackTrace()
            "0.00"
        }
    }

    /**
     * The bitmap is sized cols by rows, because Utils.matToBitmap needs a destination of the same
     * size as the Mat.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    /**
     * Returns the index of the single cell whose fraction is more than 0.04 below the row average,
     * or -1 if no cell is. If several qualify, it returns the cell with the lowest fraction, and
     * on a tie the first one. Example: 0.90, 0.91, 0.80, 0.90 average to 0.87, only 0.80 is 0.07
     * below it, so the result is 2.
     */
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {
        val thresholds = mutableListOf<Double>()
        var tmpSum = 0.0
        rows.forEach { rect ->
            val roi = thresh.submat(rect)
            val size = roi.width() * roi.height()
            val countNonZero = Core.countNonZero(roi)
            // Fraction of zero pixels in the cell, truncated to two decimals. With a Mat from
            // createThresh, ink is nonzero, so a filled cell scores lower.
            val percentageSquare =
                BigDecimal((size - countNonZero).toDouble() / size).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            thresholds.add(percentageSquare)
            tmpSum += percentageSquare
            roi.release()
        }
        // An empty list makes this 0.0 / 0, which is NaN, and BigDecimal rejects NaN with
        // NumberFormatException.
        val average = BigDecimal(tmpSum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var filledCount = 0
        var minValue = Double.MAX_VALUE
        var index = -1
        var index1 = -1
        thresholds.forEachIndexed { idx, value ->
            if (value - average < -0.04) {
                filledCount++
                index1 = idx
            }
            if (value < minValue) {
                minValue = value
                index = idx
            }
        }
        when (filledCount) {
            0 -> return -1
            1 -> return index1
            else -> return index
        }
    }

    /**
     * Same scoring as checkFillQuizCode but with a wider 0.08 margin below the average. It also
     * keeps raw nonzero counts to settle the case of several candidates.
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        val thresholds = mutableListOf<Double>()
        val countNonZeros = mutableListOf<Int>()
        var tmpSum = 0.0
        rows.forEach { rect ->
            val roi = thresh.submat(rect)
            val size = roi.width() * roi.height()
            val countNonZero = Core.countNonZero(roi)
            countNonZeros.add(countNonZero)
            val percentageSquare =
                BigDecimal((size - countNonZero).toDouble() / size).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            thresholds.add(percentageSquare)
            tmpSum += percentageSquare
            roi.release()
        }
        val average = BigDecimal(tmpSum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var filledCount = 0
        var index = -1
        var index1 = -1
        thresholds.forEachIndexed { idx, value ->
            if (value - average < -0.08) {
                filledCount++
                index1 = idx
            }
        }
        when (filledCount) {
            0 -> return -1
            1 -> return index1
            else -> {
                // With several candidates it picks the cell with the most nonzero pixels, taking
                // the first on a tie. This count is not scaled by cell size, so it can differ from
                // the lowest fraction when the Rects differ in size.
                countNonZeros.withIndex().maxByOrNull { it.value }
                    ?.let { maxIndexedValue -> index = maxIndexedValue.index }
            }
        }
        return index
    }

    /**
     * Same 0.04 margin as checkFillQuizCode, but it reports several candidates as -2 instead of
     * choosing one. That lets the caller tell "none" (-1) from "more than one" (-2).
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        GradeUtils.matToBitmap(thresh)
        val thresholds = mutableListOf<Double>()
        var tmpSum = 0.0
        rows.forEach { rect ->
            val roi = thresh.submat(rect)
            val size = roi.width() * roi.height()
            val countNonZero = Core.countNonZero(roi)
            val percentageSquare =
                BigDecimal((size - countNonZero).toDouble() / size).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            thresholds.add(percentageSquare)
            tmpSum += percentageSquare
            roi.release()
        }
        val average = BigDecimal(tmpSum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var filledCount = 0
        var index = -1
        thresholds.forEachIndexed { idx, value ->
            if (value - average < -0.04) {
                filledCount++
                index = idx
            }
        }
        when (filledCount) {
            0 -> return -1
            1 -> return index
            else -> return -2
        }
    }

    /**
     * Compares exactly two cells and returns -1 for any other count. The fractions are not
     * truncated here. If they differ by less than 0.06, neither counts as marked. Example: 0.70
     * against 0.85 returns 0.
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        if (rows.size != 2) {
            return -1
        }
        val thresholds = mutableListOf<Double>()
        rows.forEach { rect ->
            val roi = thresh.submat(rect)
            val size = roi.width().toDouble() * roi.height()
            thresholds.add((size - Core.countNonZero(roi)) / size)
            roi.release()
        }
        val a = thresholds[0]
        val b = thresholds[1]
        return if (abs(a - b) < 0.06) {
            -1
        } else if (a < b) {
            0
        } else
            1
    }

    /**
     * column decides which indices of cols are skipped and what divisor is used: 0 skips index 1
     * and uses 11; 1 or 2 skip index 0 and use 11; 3 skips indices 0 and 1 and uses 10; any other
     * value skips nothing and uses 12.
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        var sizeCount = 12
        var skipCol1 = -1
        var skipCol2 = -1
        when (column) {
            0 -> {
                sizeCount = 11
                skipCol2 = 1
            }
            1, 2 -> {
                sizeCount = 11
                skipCol1 = 0
            }
            3 -> {
                sizeCount = 10
                skipCol1 = 0
                skipCol2 = 1
            }
        }
        // Each pair keeps the cell's position in cols, so the returned index counts skipped cells
        // too.
        val thresholds = mutableListOf<Pair<Int, Double>>()
        var sumPercentageSquare = 0.0
        cols.withIndex().forEach { (index, rect) ->  // col, Rect
            if (index == skipCol1 || index == skipCol2) return@forEach  // Bỏ qua cột này
            val roi = thresh.submat(rect)
            val size = roi.width().toDouble() * roi.height()
            // Rounds the fraction to two decimals with roundToInt, unlike the truncation used by
            // the other checkers.
            val percentageSquare = ((((size - Core.countNonZero(roi)) / size) * 100).roundToInt() / 100.0)
            thresholds.add(Pair(index, percentageSquare))
            sumPercentageSquare += percentageSquare
            roi.release()
        }
        // The fixed sizeCount is used as the divisor, not the number of cells actually measured,
        // so a shorter cols list lowers both the average and the variance.
        val average = sumPercentageSquare / sizeCount
        val variance = thresholds.map { (_, value) -> (value - average).pow(2) }.sum() / sizeCount

        val standardDeviation = sqrt(variance)
        // A standard deviation under 0.04 means all cells look alike, so nothing counts as marked.
        // An empty cols list gives 0 here and also returns -1.
        if (standardDeviation < 0.04) {
            return -1
        }
        // Cột được tô là cột có tỉ lệ điểm sáng thấp nhất
        return (thresholds.minByOrNull { it.second } ?: return -1).first
    }

    /**
     * Makes a binary image in which pixels darker than the local mean minus C become 0, so ink
     * stays black. The erosion then grows those black regions. paper must be a 3-channel BGR Mat,
     * and block must be odd and greater than 1 for adaptiveThreshold.
     */
    fun createThreshBlack(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        // When no C is given, it is 5 for the default 41-pixel block and 10 for any other block
        // size.
        val nicky = c ?: if (block == 41) 5.0 else 10.0
        val dst = Mat()
        val gray = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(gray, blurred, Size(3.0, 3.0), 2.0);
        Imgproc.adaptiveThreshold(
            blurred,
            dst,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY,
            block,
            nicky
        )
        // The blur kernel stays 3x3 whatever size is; size only sets the erosion kernel.
        Imgproc.erode(
            dst,
            dst,
            Imgproc.getStructuringElement(
                Imgproc.MORPH_RECT,
                Size(size, size)
            )
        )
        return dst
    }

    /**
     * Identical to createThreshBlack except for THRESH_BINARY_INV, so ink becomes 255 and the
     * erosion shrinks the marks instead of growing them.
     */
    fun createThresh(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        val nicky = c ?: if (block == 41) 5.0 else 10.0
        val dst = Mat()
        val gray = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(gray, blurred, Size(3.0, 3.0), 2.0);
        Imgproc.adaptiveThreshold(
            blurred,
            dst,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY_INV,
            block,
            nicky
        )
        Imgproc.erode(
            dst,
            dst,
            Imgproc.getStructuringElement(
                Imgproc.MORPH_RECT,
                Size(size, size)
            )
        )
        return dst
    }

    // Hàm để crop Bitmap theo tỉ lệ
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        // Tính toán toạ độ và kích thước cần crop theo tỉ lệ
        val cropStartX = (source.width * cropRatioStartX).toInt()
        // Example: a 1000x2000 source with ratios 0.248, 0.146, 0.477 and 0.070 gives x 248, y
        // 292, width 477 and height 140. createBitmap throws if the area leaves the source or has
        // zero size.
        val cropStartY = (source.height * cropRatioStartY).toInt()
        val cropWidth = (source.width * cropRatioWidth).toInt()
        val cropHeight = (source.height * cropRatioHeight).toInt()

        // Crop bitmap
        return Bitmap.createBitmap(source, cropStartX, cropStartY, cropWidth, cropHeight)
    }

    // Hàm giảm kích thước Bitmap trong khi vẫn giữ tỉ lệ
    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        // The target width is half the screen width, and the height is that width divided by the
        // source's width-to-height ratio. Example: a 1080-pixel screen and a 477x140 source give
        // 540x158.
        val screenWidth = context.resources.displayMetrics.widthPixels
        val sizeThumbnail = screenWidth / 2
        return Bitmap.createScaledBitmap(source, sizeThumbnail, (sizeThumbnail / (source.width.toFloat() / source.height)).toInt(), true)  // giữ tỉ lệ
    }

    /**
     * Any failure, including a missing decode, returns null. If decodeFile returns null, passing
     * it on throws NullPointerException, which the catch handles.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        try {
            getFilePNG(context, file)?.let {
                val w = BitmapFactory.decodeFile(it.absolutePath)
                return resizeBitmapKeepAspectRatio(
                    context,
                    cropBitmapWithRatio(w, 0.248F, 0.146F, 0.477F, 0.070F)
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns null when no folder holds the file, and also when decodeFile cannot read it.
     */
    fun getThumbnail(context: Context, file: String): Bitmap? {
        try {
            return getFilePNG(context, file)?.let {
                BitmapFactory.decodeFile(it.absolutePath)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun getFilePNG(context: Context, file: String): File? {
        return file(context, "$file.png")
    }

    fun delete(context: Context, name: String) {
        getFilePNG(context, name)?.delete()
    }

    /**
     * Checks four places in a fixed order and returns the first that exists, or null: filesDir,
     * externalCacheDir and the external storage root, each under QuizMarker2025, and then the app
     * folder that getDir returns.
     */
    private fun file(context: Context, file: String): File? {
        val folderName = "QuizMarker2025"
        val internalDir = File(context.filesDir, "$folderName/$file")
        val externalDir = File(context.externalCacheDir, "$folderName/$file")
        val storageDir = File(Environment.getExternalStorageDirectory(), "$folderName/$file")
        // getDir creates this folder if it is missing. A null externalCacheDir makes the File
        // above resolve only the relative child path.
        val privateWorldReadable = context.getDir(folderName, Context.MODE_PRIVATE)
        val file1 = File(privateWorldReadable, file)

        var file2: File? = internalDir
        if (!file2!!.exists()) {
            file2 = if (externalDir.exists()) {
                externalDir
            } else if (storageDir.exists()) {
                storageDir
            } else if (file1.exists()) {
                file1
            } else
                null
        }
        return file2
    }

    /**
     * Removes the characters \ / + ~ ^ % @ * from name, so "a/b*c.png" becomes "abc.png". External
     * saves go under the storage root, inside a quizName subfolder when one is given, and internal
     * saves go under filesDir.
     */
    fun getFileSave(
        context: Context,
        name: String,
        isExternal: Boolean = false,
        quizName: String? = null,
    ): File? {
        val pattern = Regex("[\\\\/+~^%@*]")
        val safeName = name.replace(pattern, "")
        val dir =
            if (isExternal) {
                // Ghi file vào bộ nhớ ngoài
                if (!quizName.isNullOrEmpty()) File(
                    Environment.getExternalStorageDirectory(),
                    "QuizMarker2025/$quizName"
                )
                else File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            } else {
                // Ghi file vào bộ nhớ trong
                File(context.filesDir, "QuizMarker2025/")
            }
        // mkdirs creates any missing parent folders too, and null is returned if the folder
        // cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return null
        return File(dir, safeName)
    }


    /**
     * Does nothing when either file is null or both share one absolute path, since opening the
     * destination for writing would truncate the source first.
     */
    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        if (file == null || fileDst == null) {
            return
        }
        if (file.getAbsolutePath() == fileDst.getAbsolutePath()) {
            return
        }

        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        // If opening the destination fails, the already opened source channel is closed before the
        // error is rethrown.
        try {
            inChannel = FileInputStream(file).getChannel()
            outChannel = FileOutputStream(fileDst).getChannel()
        } catch (e: Throwable) {
            inChannel?.close()
            throw e
        }
        if (inChannel == null) {
            return
        }
        try {
            // Copy errors are passed on to the caller.
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } catch (e: Throwable) {
            outChannel?.close()
            throw e
        } finally {
            inChannel.close()
        }
        if (outChannel == null) {
            return
        }
        outChannel.close()
    }

    /**
     * Always writes to the internal folder, which is the first place file searches. Errors are
     * logged and not thrown, and nothing is written when getFileSave returns null.
     */
    fun saveBitmap(
        context: Context,
        name: String,
        bitmap: Bitmap
    ) {
        val file = getFileSave(context, "$name.png")
        try {
            file?.let {
                val fOut = FileOutputStream(file)
                val buffer = BufferedOutputStream(fOut)
                // use closes the buffered stream, which also closes fOut. PNG is lossless, so the
                // quality value 100 has no effect.
                buffer.use { bfOut ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bfOut)
                    bfOut.flush()
                }
            }
        } catch (e: Throwable) {
            Log.w("TAG", "Error saving image file: " + e.message)
        }
    }

    // Tạo ảnh mã QR từ chuỗi
    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        // Encodes the text as a square QR bitmap of DEFAULT_WIDTH pixels a side. ZXing throws
        // WriterException when encoding fails.
        return BarcodeEncoder().encodeBitmap(encode, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH)
    }
}
