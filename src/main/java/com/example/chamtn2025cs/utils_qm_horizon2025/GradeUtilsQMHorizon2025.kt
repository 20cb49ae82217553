/*
 * Grades scanned answer sheets and manages the images and files around them. createThresh or
 * createThreshBlack turns a BGR photo into a binary Mat. A caller passes that Mat with row or
 * column rectangles to one of the checkFill functions. Each of these measures the share of zero
 * pixels inside every rectangle and picks the rectangle that stands out, or returns a negative
 * code. The remaining functions crop and scale bitmaps, find, save, copy or delete PNG files under
 * a "QuizMarker2025" folder, and draw QR codes. The object holds only constants, so calls need no
 * set order.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import android.annotation.SuppressLint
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

object GradeUtilsQMHorizon2025 {
    private const val appPrefix = "123456789"
    private const val version = "001"
    /**
     * Side length in pixels of the square QR bitmap made by generateQRCode.
     */
    private const val DEFAULT_WIDTH = 500

    /**
     * Rounds to two decimals by first truncating to thousandths and then rounding half up on that
     * third digit. For example, 0.125 becomes 125, its last digit 5 rounds up to 13, and the
     * result is "0.13". For 0.1249 the truncation gives 124, so the result is "0.12".
     */
    fun roundNumber(num: Double): String {
        val number3digits: Long = (num * 10.0.pow(3.0)).toLong()
        val lastDigit3 = (number3digits % 10).toInt()
        // For negative input the remainder is zero or negative, so it always lands in this first
        // branch. For example, -0.125 gives -125 and then -12, so the result is "-0.12".
        val roundedValue = when (lastDigit3) {
            in Int.MIN_VALUE..4 -> {
                (number3digits / 10).toDouble()
            }
            else -> {
                ((number3digits / 10) + 1).toDouble()
            }
        }
        return try {
            val roundedDouble = roundedValue / 10.0.pow(2.0)
            // Formatting with Locale.ENGLISH keeps a dot as the decimal separator whatever the
            // device locale.
            @SuppressLint("DefaultLocale")
            "%.2f".format(Locale.ENGLISH, roundedDouble)
        }catch (ee: Exception){
            // Any failure while formatting yields "0.00" instead of an exception.
            ee.printStackTrace()
            "0.00"
        }
    }


    fun matToBitmap(mat: Mat): Bitmap {
        // Utils.matToBitmap needs a bitmap of exactly the Mat's size, so it is built from cols by
        // rows.
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    /**
     * Returns the index of the one rectangle whose zero-pixel share is more than 0.04 below the
     * average. It returns -1 when none qualifies, and the index of the lowest share when several
     * qualify. For example, shares 0.80, 0.50, 0.78 and 0.79 average 0.71, and only 0.50
     * qualifies, so the result is 1. rows must be non-empty and every rectangle must have an area,
     * because a 0/0 share or average is NaN and BigDecimal rejects NaN with NumberFormatException.
     */
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {
        var fillText = -1
        val arrFInt = arrayListOf<Double>()
        var sumArr = 0.0
        for (r in rows) {
            val paper = thresh.submat(r)
            val totalSize = paper.width() * paper.height()
            val noneZeroSize = Core.countNonZero(paper)
            // The share of zero pixels is truncated, not rounded, to two decimals, so 0.678
            // becomes 0.67.
            val f1 = BigDecimal((totalSize - noneZeroSize).toDouble() / totalSize.toDouble())
                .setScale(2, RoundingMode.DOWN)
                .toDouble()
            arrFInt.add(
                f1
            )

            sumArr += f1
            paper.release()
        }

        var countElm = 0
        val f1Avg =
            BigDecimal(sumArr / rows.size.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
        var arrIndexValueMin = Double.MAX_VALUE
        var arrIndexMin = -1
        arrFInt.forEachIndexed { index, f1 ->
            val f1Minus = f1 - f1Avg
            if (f1Minus < -0.04) {
                fillText = index
                countElm += 1
            }
            // The strict comparison keeps the first index when several rectangles share the lowest
            // value.
            if (f1 < arrIndexValueMin) {
                arrIndexValueMin = f1
                arrIndexMin = index
            }
        }

        if (countElm == 0) {
            fillText = -1
        } else if (countElm != 1) {
            fillText = arrIndexMin
        }
        return fillText
    }

    /**
     * Works like checkFillQuizCode but needs a drop of more than 0.08 below the average. When
     * several rectangles qualify, it picks the rectangle with the most non-zero pixels among all
     * rows, not only among the ones that qualified.
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        var fillText = -1
        val arrValue = arrayListOf<Int>()

        val arrFInt = arrayListOf<Double>()
        var sumArr = 0.0
        for (r in rows) {
            val paper = thresh.submat(r)
            val totalSize = paper.width() * paper.height()
            val noneZeroSize = Core.countNonZero(paper)
            // Raw non-zero counts are kept for the tie-break. They are not divided by area, so
            // larger rectangles weigh more.
            arrValue.add(noneZeroSize)
            val f1 = BigDecimal((totalSize - noneZeroSize).toDouble() / totalSize.toDouble())
                .setScale(2, RoundingMode.DOWN)
                .toDouble()
            arrFInt.add(
                f1
            )

            sumArr += f1
            paper.release()
        }
        var countElm = 0
        val f1Avg =
            BigDecimal(sumArr / rows.size.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
        var index0 = -1
        arrFInt.forEachIndexed { index, f1 ->
            val f1Minus = f1 - f1Avg
            if (f1Minus < -0.08) {
                index0 = index
                countElm += 1
            }
        }
        if (countElm == 0) {
            fillText = -1
        } else if (countElm == 1) {
            fillText = index0
        } else {
            fillText = arrValue.withIndex().maxByOrNull { it.value }?.index ?: -1
        }
        return fillText
    }

    /**
     * Uses the 0.04 drop below the average. A single qualifying rectangle gives its index and none
     * gives -1. Several qualifying rectangles give -2, so callers can tell an ambiguous mark from
     * a blank one.
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        /*Check Part 1 QM*/
        GradeUtils.matToBitmap(thresh)
        var fillText = -1

        val arrFInt = arrayListOf<Double>()

        var sumArr = 0.0
        for (r in rows) {
            val paper = thresh.submat(r)
            val totalSize = paper.width() * paper.height()
            val noneZeroSize = Core.countNonZero(paper)
            val f1 = BigDecimal((totalSize - noneZeroSize).toDouble() / totalSize.toDouble())
                .setScale(2, RoundingMode.DOWN)
                .toDouble()
            arrFInt.add(f1)
            sumArr += f1
            paper.release()
        }
        var countElm = 0
        val f1Avg =
            BigDecimal(sumArr / rows.size.toDouble()).setScale(2, RoundingMode.DOWN).toDouble()
        var index0 = -1
        arrFInt.forEachIndexed { index, f1 ->
            val f1Minus = f1 - f1Avg
            if (f1Minus < -0.04) {
                index0 = index
                countElm += 1
            }
        }
        if (countElm == 0) {
            fillText = -1
        } else if (countElm == 1) {
            fillText = index0
        } else { /** Lỗi nên trả về -2*/
            fillText = -2
        }
        return fillText
    }

    /**
     * Compares exactly two boxes. Any other count returns -1 at once. Shares are not rounded here.
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        var fillText = -1
        if (rows.size != 2) return -1
        val crop = arrayListOf<Double>()
        rows.forEach { r ->
            val paper = thresh.submat(r)
            val totalSize = paper.width() * paper.height().toDouble()
            val noneZeroSize = Core.countNonZero(paper)
            val f1 = (totalSize - noneZeroSize) / totalSize
            crop.add(f1)
            paper.release()
        }
        /*1 ô che*/
        val f0 = crop[0]
        val f1 = crop[1]
        // Shares closer than 0.06 count as undecided. Otherwise the box with fewer zero pixels
        // wins. For example, 0.70 against 0.55 differs by 0.15, and crop[1] is lower, so the
        // result is 1.
        if (abs(f0 - f1) < 0.06) {
            fillText = -1
        } else if (f0 < f1) {
            fillText = 0
        } else {
            fillText = 1
        }
        return fillText
    }

    /**
     * column chooses which indices of cols to skip and the fixed divisor total. Column 0 skips
     * index 1, columns 1 and 2 skip index 0, and column 3 skips indices 0 and 1. Any other value
     * skips nothing. With 12 rectangles, each case divides by exactly the number of boxes kept:
     * 11, 11, 10 or 12.
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        val idxDel0: Int
        val idxDel1: Int
        val total: Int
        when (column) {
            0 -> {
                /*Trừ đi -,^,^1 */
                idxDel0 = 1
                idxDel1 = -1
                total = 11
            }
            1, 2 -> {
                /*Trừ đi ^ */
                idxDel0 = 0
                idxDel1 = -1
                total = 11
            }
            3 -> {
                /*Trừ đi -  ^1 */
                idxDel0 = 0
                idxDel1 = 1
                total = 10
            }
            else -> {
                idxDel0 = -1
                idxDel1 = -1
                total = 12
            }
        }
        var fillText = -1
        val crop = arrayListOf<Pair<Int,Double>>()
        var sumV = 0.0
        cols.forEachIndexed { index1, r ->
            if(idxDel0 > -1 && index1 == idxDel0
                ||(idxDel1 > -1 && index1 == idxDel1)) return@forEachIndexed
            val paper = thresh.submat(r)
            val totalSize = paper.width() * paper.height().toDouble()
            val noneZeroSize = Core.countNonZero(paper)
            // Rounds the share half up to two decimals through an integer. For example, 0.664
            // becomes 66.4, then 66, then 0.66.
            val f1 = (((totalSize - noneZeroSize) / totalSize) * 100).roundToInt() / 100.0
            crop.add(Pair(index1,f1))
            sumV += f1
            paper.release()
        }
        // Mean and population variance are taken over total, not crop.size. A different number of
        // cols therefore shifts both values.
        val avg = sumV / total
        val list = crop.map { (it.second - avg).pow(2) }
        val summ = list.sum()
        val variance = summ / total
        val std = sqrt(variance)
        // A spread under 0.04 means no box differs enough from the rest. An empty crop also gives
        // a spread of 0 and ends here.
        if(std < 0.04)
        /*Cả 3 cột chọn ở nấc 1 nên đều bằng nhau và bằng ~ 0.26*/
            return -1
        else{
            if(crop.size > 0){
                var min: Pair<Int,Double>? = null

                for(p in crop){
                    // The strict comparison keeps the first box when several share the lowest
                    // share.
                    if(min == null || min.second > p.second)
                        min = p
                }
                if(min != null){
                    fillText = min.first
                }
            }
        }
        return fillText
    }

    /**
     * Converts a BGR image to gray, blurs it with a 3x3 Gaussian, and applies a local mean
     * threshold. Pixels above the neighbourhood mean minus cValue become 255. Erosion with a
     * size-by-size rectangle then shrinks those white areas, which thickens dark strokes. block
     * must be odd and greater than 1 for adaptiveThreshold. When c is null, cValue is 5 for block
     * 41 and 10 for any other block.
     */
    fun createThreshBlack(
        paper: Mat, size: Double = 3.0,
        block: Int = 41, c: Double? = null
    ): Mat {
        // cValue is subtracted from the local mean, so a larger value lets more pixels count as
        // white.
        val cValue = c ?: if (block == 41) 5.0 else 10.0
        val output = Mat()
        val gray1 = Mat()
        val blur1 = Mat()
        Imgproc.cvtColor(paper, gray1, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(gray1, blur1, Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(
            blur1,
            output,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY,
            block,
            cValue
        )
        val morph = Imgproc.getStructuringElement(
            Imgproc.MORPH_RECT,
            Size(size, size)
        )
        Imgproc.erode(output, output, morph)
        return output
    }

    /**
     * Same steps as createThreshBlack, but with THRESH_BINARY_INV. Dark marks become 255, so
     * erosion here thins the marks instead of thickening them.
     */
    fun createThresh(
        paper: Mat, size: Double = 3.0,
        block: Int = 41, c: Double? = null
    ): Mat {
        val cValue = c ?: if (block == 41) 5.0 else 10.0
        val output = Mat()
        val gray1 = Mat()
        val blur1 = Mat()
        Imgproc.cvtColor(paper, gray1, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(gray1, blur1, Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(
            blur1,
            output,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY_INV,
            block,
            cValue
        )
        val morph = Imgproc.getStructuringElement(
            Imgproc.MORPH_RECT,
            Size(size, size)
        )
        Imgproc.erode(output, output, morph)
        return output
    }

    /**
     * Every ratio is a fraction of the source size. For a 1000x2000 source with 0.248, 0.146,
     * 0.477 and 0.07, the crop starts at (248, 292) and is 477x140. Bitmap.createBitmap throws
     * IllegalArgumentException if the region runs past the edges.
     */
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        return Bitmap.createBitmap(
            source,
            (source.width * cropRatioStartX).toInt(),
            (source.height * cropRatioStartY).toInt(),
            (source.width * cropRatioWidth).toInt(),
            (source.height * cropRatioHeight).toInt()
        )
    }

    fun resizeBitmapKeepAspectRatio(
        context: Context,
        source: Bitmap
    ): Bitmap {
        // The target width is half the screen width, and the height follows the source aspect
        // ratio. For example, on a 1080-pixel screen a 477x140 source becomes 540 wide and 158
        // high.
        val w = context.resources.displayMetrics.widthPixels / 2
        return Bitmap.createScaledBitmap(
            source, w, (w / (source.width / source.height.toFloat())).toInt(), true
        )
    }

    /**
     * Any failure returns null, including a null bitmap from decodeFile. That null fails Kotlin's
     * non-null check in cropBitmapWithRatio and is caught as a Throwable.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        return try {
            val fileB = getFilePNG(context, file)
            if (fileB != null) {
                val bitmap = BitmapFactory.decodeFile(fileB.absolutePath)
                /*Cắt theo dạng tỉ lệ ảnh để lấy ảnh thumb*/
                resizeBitmapKeepAspectRatio(
                    context, cropBitmapWithRatio(
                        bitmap, 0.248f, 0.146f, 0.477f, 0.07f
                    )
                )

            } else null
        } catch (ee: Throwable) {
            ee.printStackTrace()
            null
        }
    }

    fun getThumbnail(context: Context, file: String): Bitmap? {
        return try {
            val fileB = getFilePNG(context, file)
            if (fileB != null) {
                // decodeFile returns null for data it cannot decode, so the result may be null
                // even when the file exists.
                val bitmap = BitmapFactory.decodeFile(fileB.absolutePath)
                bitmap
            } else null
        } catch (ee: Throwable) {
            ee.printStackTrace()
            null
        }
    }
    fun getFilePNG(context: Context, file: String): File? {
        return findFile(context,"$file.png")
    }

    fun delete(context: Context, name: String){
        // Only the first match found by findFile is deleted. Nothing happens when there is no
        // match.
        getFilePNG(context, name)?.delete()
    }
    /**
     * Returns the first existing file in this order: filesDir, the external cache, the external
     * storage root, and the private directory from getDir. getDir creates that directory if it is
     * missing. When externalCacheDir is null, java.io.File treats the child as a relative path.
     * The name is used as given, unlike getFileSave, which strips characters.
     */
    private fun findFile(context: Context, fileName: String): File? {
        var fileB: File? = File(context.filesDir, "QuizMarker2025/$fileName")
        val file1 = File(context.externalCacheDir, "QuizMarker2025/$fileName")

        val file2 = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$fileName")

        val file3 = File(
            context.getDir("QuizMarker2025", Context.MODE_PRIVATE),
            fileName
        )

        fileB = when {
            fileB!!.exists() -> fileB
            file1.exists() -> file1
            file2.exists() -> file2
            file3.exists() -> file3
            else -> null
        }
        return fileB
    }

    fun getFileSave(
        context: Context,
        name: String,
        isExternal: Boolean = false,
        quizName: String? = null
    ): File? {

        // Strips backslash, slash, +, ~, ^, %, @ and *. For example, "a/b+c.png" becomes
        // "abc.png".
        val removeSpec = name.replace("[\\\\/+~^%@*]".toRegex(), "")
        // The default is filesDir/QuizMarker2025, the first place findFile checks. External saves
        // go under the storage root, inside a quizName subfolder when one is given.
        val dir = when {
            isExternal -> if (quizName.isNullOrEmpty()) File(
                Environment.getExternalStorageDirectory(),
                "QuizMarker2025"
            )
            else File(Environment.getExternalStorageDirectory(), "QuizMarker2025/${quizName}")

            else -> File(context.filesDir, "QuizMarker2025")
        }
        // mkdirs also creates any missing parent folders, so a quiz subfolder can be made on
        // first use.
        return if (dir.exists() || dir.mkdirs()) File(dir, removeSpec) else null
    }

    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        var fileOutput: File?
        var fileInput: File?

        try {
            // Does nothing if either file is null or both paths match. Opening the output
            // truncates it, which would otherwise empty the source before it is read.
            if (file != null && fileDst != null
                && file.absolutePath != fileDst.absolutePath
            ) {
                fileOutput = fileDst
                fileInput = file
                var outFile: FileChannel? = null
                var src: FileChannel? = null
                // Errors opening either channel or during the transfer are passed on to the
                // caller.
                try {
                    src = FileInputStream(fileInput).channel
                    outFile = FileOutputStream(fileOutput).channel
                } catch (e: Throwable) {
                    // If opening the output fails, the already opened input channel is closed
                    // before the error is rethrown.
                    src?.close()
                    throw e
                }
                try {
                    src?.transferTo(0, src.size(), outFile)
                } finally {
                    src?.close()
                    outFile?.close()
                }
            }
        } catch (e: IOException) {
            throw e
        }
    }


    /**
     * Writes name.png into the internal QuizMarker2025 folder and overwrites any existing file.
     * The quality value is ignored for PNG. Failures are logged, not thrown. Nothing is written
     * when getFileSave returns null.
     */
    fun saveBitmap(
        context: Context, name: String, bitmap: Bitmap,
    ) {
        val file = getFileSave(context, "$name.png")

        file?.let { f ->
            try {
                val fileOutputStream = FileOutputStream(f)

                val bos = BufferedOutputStream(fileOutputStream)

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.flush()
                bos.close()
                return
            } catch (e: Throwable) {
                Log.w("TAG", "Error saving image file: " + e.message)
                return
            }
        }
        return
    }

    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        val size = DEFAULT_WIDTH
        val barcodeEncoder = BarcodeEncoder()
        return barcodeEncoder.encodeBitmap(
            encode,
            BarcodeFormat.QR_CODE,
            size,
            size
        )
    }
}
