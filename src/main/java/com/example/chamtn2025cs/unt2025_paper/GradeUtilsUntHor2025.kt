/*
 * Turns a photographed answer sheet into answers and manages the images stored for it.
 * createThresh or createThreshBlack binarize a BGR page Mat. The checkFill methods then take
 * rectangles for a bubble row or column and measure each rectangle's share of zero pixels in that
 * binary Mat. Each returns the index of the cell that stands out, -1 when none does, or another
 * code when the marks are ambiguous. The file helpers look up thumbnail PNGs in a QuizMarker2025
 * folder across several storage locations, and saveBitmap writes through getFileSave to the
 * internal folder that getFilePNG searches first.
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
import kotlin.math.sqrt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Holds only compile-time constants, so calls share no mutable state; callers own every Mat and
 * Bitmap it returns.
 */
object GradeUtilsUntHor2025 {
    /**
     * Side length in pixels of the square QR bitmap made by generateQRCode.
     */
    private const val DEFAULT_WIDTH = 500
    private const val version = "001"
    private const val appPrefix = "123456789"


    /**
     * Rounds half up to two decimals using the integer part of num×1000: the thousandths digit
     * decides whether the hundredths count is bumped, and further digits are dropped. Example:
     * 1.125 gives 1125, so i = 5 and j = 112, which becomes 113 and "1.13"; 1.0625 gives 1062, so
     * i = 2 and the result is "1.06".
     */
    fun roundNumber(num: Double): String {
        val i = ((num * 10.0.pow(3.0)).toLong() % 10).toInt()
        var j = ((num * 10.0.pow(3.0)).toLong() / 10).toLong()
        var num1 = 0.0
        // ++j increments before the division; that is the round-up step.
        num1 = if (i < 5) j/ 10.0.pow(2.0) else ++j / 10.0.pow(2.0)
        return try {
            "%.2f".format(Locale.ENGLISH, num1)
        } catch (e: Exception) {
            e.printStackTrace()
            "0.00"
        }
    }

    /**
     * Creates the bitmap with width = cols and height = rows because Utils.matToBitmap needs the
     * sizes to match.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }


    //    /Quiz Code
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {
        // Zero-pixel share per row, truncated (not rounded) to two decimals. With a createThresh
        // image, a filled bubble has more 255 pixels, so its share falls below the row average.
        val pdCC = mutableListOf<Double>()
        var sum = 0.0

        for (row in rows) {
            val subMat = thresh.submat(row)
            val totalPixels = subMat.width() * subMat.height()
            val whitePixels = Core.countNonZero(subMat)
            val redDensity = (totalPixels - whitePixels) / totalPixels.toDouble()
            val roundedDensity = BigDecimal(redDensity).setScale(2, RoundingMode.DOWN).toDouble()

            pdCC.add(roundedDensity)
            sum += roundedDensity
            subMat.release()
        }

        // An empty rows list makes this NaN, and BigDecimal throws NumberFormatException for NaN.
        val average = BigDecimal(sum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        var countLow = 0
        var indexLow = -1
        var minValue = Double.MAX_VALUE
        var indexMin = -1

        // A row is a candidate when it sits more than 0.04 below the average. Example: 0.90, 0.90,
        // 0.70, 0.90 sum to 3.40, giving an average of 0.85; only 0.70 is 0.15 below it, so index
        // 2 is returned.
        pdCC.forEachIndexed { index, value ->
            if (value - average < -0.04) {
                countLow++
                indexLow = index
            }
            if (value < minValue) {
                minValue = value
                indexMin = index
            }
        }

        // With several candidates, the lowest share over all rows wins, and on ties the first one
        // wins because the comparison above is strict.
        return when (countLow) {
            0 -> -1
            1 -> indexLow
            else -> indexMin  // Multiple rows below the average, choose the one with minimum value
        }
    }

    //    /Quiz Số BD
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        val pdMBD = mutableListOf<Double>()
        // Raw non-zero pixel counts, kept for the tie-break below; unlike the densities, they grow
        // with each rectangle's area.
        val khongToMBD = mutableListOf<Int>()
        var sum = 0.0

        rows.forEach { row ->
            val subMat = thresh.submat(row)
            val totalPixels = subMat.width() * subMat.height()
            val whitePixels = Core.countNonZero(subMat)
            khongToMBD.add(whitePixels)

            val redDensity = (totalPixels - whitePixels) / totalPixels.toDouble()
            val roundedDensity = BigDecimal(redDensity).setScale(2, RoundingMode.DOWN).toDouble()
            pdMBD.add(roundedDensity)
            sum += roundedDensity
            subMat.release()
        }

        val average = BigDecimal(sum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        var countLow = 0
        var indexLow = -1

        // The gap here is 0.08, twice the one used by the quiz-code and part 1 checks.
        pdMBD.forEachIndexed { index, value ->
            if (value - average < -0.08) {
                countLow++
                indexLow = index
            }
        }

        // With two or more candidates, the row with the most non-zero pixels among all rows is
        // chosen; maxByOrNull keeps the first of equal counts.
        return when (countLow) {
            0 -> -1
            1 -> indexLow
            else -> khongToMBD.withIndex().maxByOrNull { it.value }?.index ?: -1
        }
    }


    //    Phần 1
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        GradeUtils.matToBitmap(thresh)

        // Same truncated density and 0.04 gap as checkFillQuizCode.
        val pdMP1 = mutableListOf<Double>()
        var sum = 0.0

        rows.forEach { row ->
            val subMat = thresh.submat(row)
            val totalPixels = subMat.width() * subMat.height()
            val whitePixels = Core.countNonZero(subMat)

            val density = (totalPixels - whitePixels) / totalPixels.toDouble()
            val roundedDensity = BigDecimal(density).setScale(2, RoundingMode.DOWN).toDouble()

            pdMP1.add(roundedDensity)
            sum += roundedDensity
            subMat.release()
        }

        val average = BigDecimal(sum / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        var countLow = 0
        var indexLow = -1
        pdMP1.forEachIndexed { index, value ->
            if (value - average < -0.04) {
                countLow++
                indexLow = index
            }
        }

        // Unlike the quiz-code check, two or more candidates give -2 rather than a pick, which
        // keeps an over-filled row apart from an empty one (-1).
        return when (countLow) {
            0 -> -1  // No value below threshold, return -1
            1 -> indexLow  // One value below threshold, return its index
            else -> -2  // More than one value below threshold, erroneous marking, return -2
        }
    }

    //    Phần 2
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        // Only a two-cell row is judged; any other size returns -1, the same code as "no mark".
        if (rows.size != 2) return -1

        val pdMP2 = mutableListOf<Double>()

        rows.forEach { row ->
            val subMat = thresh.submat(row)
            val totalPixelsMP2 = subMat.width() * subMat.height()
            val noneZeroMP2 = Core.countNonZero(subMat)
            // The densities here are left unrounded.
            pdMP2.add((totalPixelsMP2 - noneZeroMP2) / totalPixelsMP2.toDouble())
            subMat.release()
        }

        // A gap under 0.06 counts as equally filled. Otherwise the lower zero-pixel share is the
        // mark. Example: 0.92 and 0.80 differ by 0.12, so index 1 is returned.
        return if (abs(pdMP2[0] - pdMP2[1]) < 0.06)
            -1
        else if (pdMP2[0] < pdMP2[1])
            0
        else
            1
    }

    //    /Phần 3
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        val indexEmpty: Int
        val indexChange: Int
        // Column 0 skips index 1, columns 1 and 2 skip index 0, and column 3 skips indexes 0 and
        // 1; any other column skips nothing, because -1 matches no index.
        when (column) {
            0 -> {
                indexEmpty = 1
                indexChange = -1
            }

            1, 2 -> {
                indexEmpty = 0
                indexChange = -1
            }

            3 -> {
                indexEmpty = 0
                indexChange = 1
            }

            else -> {
                indexEmpty = -1
                indexChange = -1
            }
        }

        val colInspect = mutableListOf<Pair<Int, Double>>()
        var sum = 0.0

        cols.forEachIndexed { index, col ->
            if (index != indexEmpty && index != indexChange) {
                val subMat = thresh.submat(col)
                val totalPixels = subMat.width() * subMat.height()
                val noneZero = Core.countNonZero(subMat)
                val noneZeroRatio = (totalPixels - noneZero) / totalPixels.toDouble()
                // Rounded to the nearest hundredth here, whereas the row checks truncate.
                val roundValue = (noneZeroRatio * 100).roundToInt() / 100.0

                colInspect.add(Pair(index, roundValue))
                sum += roundValue
                subMat.release()
            }
        }

        // With 12 rectangles in cols, this divisor equals the number of cells inspected: 11 for
        // columns 0 to 2, 10 for column 3 and 12 otherwise.
        val totalAdjusted = when (column) {
            0, 1, 2 -> 11.0
            3 -> 10.0
            else -> 12.0
        }

        val average = sum / totalAdjusted

        var total = 0.0
        colInspect.forEach { pair ->
            total += (pair.second - average).pow(2)
        }
        // Population standard deviation of the inspected shares; below 0.04 the cells look alike,
        // so no mark is reported.
        val standardDeviation = sqrt(total / totalAdjusted)

        if (standardDeviation < 0.04) {
            return -1
        }

        // The returned value is the position in cols, not in colInspect, because each pair keeps
        // its original index; minByOrNull keeps the first on ties.
        return colInspect.minByOrNull { it.second }?.first ?: -1  // Find column with minimum ratio
    }

    /**
     * Same pipeline as createThresh but with THRESH_BINARY, so pixels above the local mean minus C
     * become 255 and dark ink becomes 0. The erosion then thickens the dark marks.
     */
    fun createThreshBlack(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        // Without c, C is 5 for the default 41-pixel block and 10 for any other block;
        // adaptiveThreshold needs an odd block larger than 1.
        val thresholdLevel = c ?: if (block == 41) 5.0 else 10.0
        val paperGray = Mat()
        val paperThresh = Mat()
        val paperBlur = Mat()
        val kernelBlur = Size(3.0, 3.0)
        val kernelErode = Size(size, size)
        val threshDilate = Imgproc.THRESH_BINARY
        // Black marker
        val threshVariant = Imgproc.ADAPTIVE_THRESH_MEAN_C

        // The paper Mat is expected in BGR colour order.
        Imgproc.cvtColor(paper, paperGray, Imgproc.COLOR_BGR2GRAY)
        // A 3×3 blur with sigma 2 smooths paper texture before the local mean is taken.
        Imgproc.GaussianBlur(paperGray, paperBlur, kernelBlur, 2.0)
        Imgproc.adaptiveThreshold(
            paperBlur,
            paperThresh,
            255.0,
            threshVariant,
            threshDilate,
            block,
            thresholdLevel
        )
        Imgproc.erode(
            paperThresh,
            paperThresh,
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelErode)
        )
        return paperThresh
    }

    /**
     * THRESH_BINARY_INV turns ink to 255 and paper to 0, then erosion with a size×size rectangle
     * trims thin 255 strokes and specks while solid fills remain. That makes a marked cell's
     * zero-pixel share drop, which is what the checkFill methods look for.
     */
    fun createThresh(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        val thresholdLevel = c ?: if (block == 41) 5.0 else 10.0
        val paperGray = Mat()
        val paperThresh = Mat()
        val paperBlur = Mat()
        val kernelBlur = Size(3.0, 3.0)
        val kernelErode = Size(size, size)
        val threshDilate = Imgproc.THRESH_BINARY_INV
        val threshVariant = Imgproc.ADAPTIVE_THRESH_MEAN_C

        Imgproc.cvtColor(paper, paperGray, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(paperGray, paperBlur, kernelBlur, 2.0)
        Imgproc.adaptiveThreshold(
            paperBlur,
            paperThresh,
            255.0,
            threshVariant,
            threshDilate,
            block,
            thresholdLevel
        )
        Imgproc.erode(
            paperThresh,
            paperThresh,
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelErode)
        )
        return paperThresh
    }

    /**
     * Cắt ảnh theo tỷ lệ các biến start x, start y truyền vào.
     */
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        // Ratios are fractions of the source size, truncated to whole pixels; createBitmap throws
        // IllegalArgumentException if the area runs past the source edges.
        val startX = (source.width * cropRatioStartX).toInt()
        val startY = (source.height * cropRatioStartY).toInt()
        val resultWidth = (source.width * cropRatioWidth).toInt()
        val resultHeight = (source.height * cropRatioHeight).toInt()

        return Bitmap.createBitmap(source, startX, startY, resultWidth, resultHeight)
    }

    /**
     * Thu nhỏ ảnh dựa vào width màn hình
     */
    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        // Width becomes half the screen width, and the height keeps the aspect ratio. Example: on
        // a 1080-pixel screen, an 800×200 source becomes 540×135.
        val perWidth = context.resources.displayMetrics.widthPixels / 2
        val height = source.height
        val width = source.width
        val heightNew = perWidth / (width.toFloat() / height)

        return Bitmap.createScaledBitmap(source, perWidth, heightNew.toInt(), true)

    }

    /**
     * Keeps a strip starting 24.8% across and 14.6% down, 47.7% wide and 7% high, then scales it
     * to half the screen width. It returns null when no file is found, and any thrown error,
     * including one from a failed decode reaching the crop, also ends as null.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        return try {
            val scanFile = getFilePNG(context, file)
            scanFile?.let {
                var bmp = BitmapFactory.decodeFile(it.absolutePath)
                bmp = cropBitmapWithRatio(
                    bmp,
                    cropRatioStartX = 0.248f,
                    cropRatioStartY = 0.146f,
                    cropRatioWidth = 0.477f,
                    cropRatioHeight = 0.07f
                )

                bmp = resizeBitmapKeepAspectRatio(context, bmp)
                bmp
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * load lên hình ảnh/Bitmap từ File
     */
    fun getThumbnail(context: Context, file: String): Bitmap? {
        // Returns null when no stored copy exists; decodeFile also yields null for a file it
        // cannot decode.
        return try {
            val scanFile = getFilePNG(context, file)
            scanFile?.let {
                BitmapFactory.decodeFile(it.absolutePath)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Lấy đường dẫn File chuẩn
     * từ tên File
     */
    fun getFilePNG(context: Context, file: String): File? {
        // Appends ".png" and resolves the name through file(), so every location it searches is
        // covered.
        return file(context, "$file.png")
    }

    /**
     * Xoá File thumbnail
     */
    fun delete(context: Context, name: String) {
        // Deletes only the first match that file() finds; copies in later locations are left in
        // place.
        getFilePNG(context, name)?.delete()
    }

    /**
     * Lấy đường dẫn File thumbnail
     * nơi lưu
     */
    private fun file(context: Context, name: String): File? {

        // Search order is the internal files dir, the external cache dir, shared external storage,
        // then the private app_QuizMarker2025 dir from getDir. The first existing path wins, and
        // null means none exists.
        val dir1 = File(context.filesDir, "QuizMarker2025/$name")
        val dir2 = File(context.externalCacheDir, "QuizMarker2025/$name")
        val dir3 = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$name")

        val dir4 = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name)
        if (dir1.exists()) return dir1
        if (dir2.exists()) return dir2
        return if (dir3.exists()) {
            dir3
        } else {
            if (dir4.exists()) {
                dir4
            } else {
                null
            }
        }
    }

    /**
     * Lấy đường dẫn File
     * nơi lưu
     */
    fun getFileSave(
        context: Context,
        name: String,
        isExternal: Boolean = false,
        quizName: String? = null
    ): File? {
        // Removes backslash, slash, +, ~, ^, %, @ and * from the name; for example, "a/b*c.png"
        // becomes "abc.png".
        val fixFileName = name.replace("[\\\\/+~^%@*]".toRegex(), "")
        // External saves go to shared storage, into a per-quiz subfolder when quizName is
        // non-empty; internal saves ignore quizName.
        val dir1: File = if (isExternal) {
            if (quizName.isNullOrEmpty()) {
                File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            } else {
                File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$quizName")
            }
        } else {
            File(context.filesDir, "QuizMarker2025")
        }

        // mkdirs also creates a missing parent QuizMarker2025 folder; null is returned only when
        // the folder cannot be created.
        if (dir1.exists() || dir1.mkdirs()) {
            return File(dir1, fixFileName)
        }
        return null
    }

    /**
     * sao File
     */
    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        // Nothing is copied when either side is null or both have the same absolute path.
        if (file == null || fileDst == null || file.absolutePath == fileDst.absolutePath) {
            return
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(file).channel
            destination = FileOutputStream(fileDst).channel
        } catch (ex: Throwable) {
            source?.close()
            throw ex
        }

        if (source != null) {
            try {
                // transferTo can move fewer bytes than requested, so the copy is not guaranteed to
                // be complete.
                source.transferTo(0, source.size(), destination)
            } catch (ex: Throwable) {
                source.close()
                destination?.close()
                throw ex
            }
        }
        source?.close()
        destination?.close()
    }

    /**
     * LƯU BITMAP TO FILE
     */
    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
        // isExternal defaults to false, so the file goes to the internal
        // QuizMarker2025/<name>.png, the first place getFilePNG searches.
        val fileBMP =
            GradeUtilsUntHor2025.getFileSave(context = context, "$name.png")
        try {
            if (fileBMP != null) {
                val fos = FileOutputStream(fileBMP)
                val stream = BufferedOutputStream(fos)
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
            }
        } catch (ex: Throwable) {
            // Failures are only logged, so the caller gets no signal that nothing was written.
            Log.w("TAG", "Error saving image file: " + ex.message)
        }
    }

    /**
     * Encodes the text into a 500×500 QR bitmap; ZXing throws WriterException when it cannot
     * encode it, for example when the text is too long for a QR code.
     */
    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        val barcodeEncoder = BarcodeEncoder()
        return barcodeEncoder.encodeBitmap(
            encode,
            BarcodeFormat.QR_CODE,
            DEFAULT_WIDTH,
            DEFAULT_WIDTH
        )
    }
}
