/*
 * Scores photographed answer sheets and manages the app's image files. A caller first binarises a
 * BGR crop of the sheet with createThresh or createThreshBlack. It then passes that Mat and the
 * bubble rectangles of one question to a checkFill routine. Each routine measures the fraction of
 * zero pixels inside every rectangle, then returns the chosen cell's index, -1 when nothing stands
 * out, or, in some routines, -2 when several cells qualify. The file helpers save PNGs under a
 * QuizMarker2025 folder, find them again across several storage roots, and build thumbnails and QR
 * bitmaps.
 */
package com.example.chamtn2025cs.utils_azota2025

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log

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
import org.opencv.imgproc.Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C
import org.opencv.imgproc.Imgproc.ADAPTIVE_THRESH_MEAN_C
import org.opencv.imgproc.Imgproc.GaussianBlur
import org.opencv.imgproc.Imgproc.MORPH_RECT
import org.opencv.imgproc.Imgproc.THRESH_BINARY
import org.opencv.imgproc.Imgproc.THRESH_BINARY_INV
import org.opencv.imgproc.Imgproc.adaptiveThreshold
import org.opencv.imgproc.Imgproc.cvtColor
import org.opencv.imgproc.Imgproc.erode
import org.opencv.imgproc.Imgproc.getStructuringElement

object GradeUtilsAzota2025 {
    private const val appPrefix = "123456789"
    private const val version = "001"
    /**
     * Side length in pixels of the square bitmap produced by generateQRCode.
     */
    private const val DEFAULT_WIDTH = 500

    /**
     * Rounds half-up to two decimals. It truncates to thousandths, then uses the third decimal
     * digit to decide whether to add one hundredth. Example: 7.125 becomes 7125, the last digit is
     * 5, so 712 becomes 713 and the result is "7.13"; 7.1249 becomes 7124 and gives "7.12". Digits
     * past the third decimal never influence the result.
     */
    fun roundNumber(num: Double): String {
        // Giữ lại 3 chữ số sau dấu phẩy
        val numRound3 = (num * Math.pow(10.0, 3.0)).toLong()

        // Chữ số thứ 3 sau dấu phẩy quyết định làm tròn
        val lastDigit = (numRound3 % 10).toInt()
        val numRound2 = numRound3 / 10

        // Nếu >= 5 -> cộng thêm 1 đơn vị
        val rounded = if (lastDigit < 5) {
            numRound2.toDouble() / Math.pow(10.0, 2.0)
        } else {
            (numRound2 + 1).toDouble() / Math.pow(10.0, 2.0)
        }
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is; if
        // formatting throws, the fixed string "0.00" is returned instead.
        return try {
            String.format(
                Locale.ENGLISH,
                "%.2f",            // 2 chữ số sau dấu phẩy
                rounded
            )
        } catch (e: Exception) {
            e.printStackTrace()
            "0.00"
        }
    }

    /**
     * The bitmap is created with the Mat's exact columns and rows because Utils.matToBitmap needs
     * matching dimensions; the caller owns the returned bitmap.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    //====================================================================================
    // Chấm mã đề
    //====================================================================================
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {
        // Picks the marked cell of a code column. For each rectangle it computes the zero-pixel
        // ratio, truncated to two decimals, then compares each ratio with the truncated mean.
        // Example: ratios 0.75, 0.25, 0.75, 0.75 give a mean of 0.625, truncated to 0.62; only
        // 0.25 is more than 0.04 below it, so the result is 1. An empty list or a zero-area
        // rectangle gives NaN, and BigDecimal rejects NaN with NumberFormatException.
        var count = 0
        val listRowRateFill = mutableListOf<Double>()
        var sumRowRateFill = 0.0
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whiteArea = Core.countNonZero(oneRowRect).toDouble()
            // Ratio of zero pixels to cell area; on a createThresh Mat, ink is nonzero, so a
            // filled bubble has a lower value.
            val whiteRate =
                BigDecimal((rowArea - whiteArea) / rowArea).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            listRowRateFill.add(whiteRate)
            sumRowRateFill += whiteRate
            oneRowRect.release()
        }
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var minIndex = -1
        var min = Double.MAX_VALUE
        var maxIndex = -1
        listRowRateFill.forEachIndexed { index, value ->
            if (value - averageRowRateFill < -0.04) {
                count++
                maxIndex = index
            }
            // The darkest cell is tracked over all rows but used only when two or more cells pass
            // the margin; on a tie, the first one wins because of the strict comparison.
            if (value < min) {
                minIndex = index
                min = value
            }
        }
        // Returns -1 when no cell is marked, the single marked index, or the lowest-ratio index
        // when several qualify, so this routine never reports an ambiguous answer.
        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> minIndex
        }
    }

    //====================================================================================
    // Chấm câu hỏi MP - 1 lựa chọn
    //====================================================================================
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        // Single-choice check that uses spread instead of a fixed margin. Ratios are rounded
        // half-up to two decimals; the rounded mean and the population standard deviation are
        // computed, and cells below mean minus one deviation count as marked. Example: 0.9, 0.9,
        // 0.9, 0.5 give a mean of 0.8 and squared deviations summing to 0.12, so the deviation is
        // about 0.173 and the cut is about 0.627; only index 3 is below it.
        var sumRowRateFill = 0.0
        val listRateFill = mutableListOf<Double>()
        rows.forEach { rowRect ->
            val oneRowRect = thresh.submat(rowRect)

            var width = oneRowRect.width().toDouble()
            var height = oneRowRect.height().toDouble()
            val rowArea = width * height

            val whitePercent =
                Math.round((rowArea - Core.countNonZero(oneRowRect)) / rowArea * 100).toDouble() / 100
            // Lưu phần trăm ô trắng
            listRateFill.add(whitePercent)
            // Cộng tổng phần trăm
            sumRowRateFill += whitePercent
            oneRowRect.release()
        }
        // Mean of the rounded ratios, itself rounded to two decimals; with no rows it ends up 0.0
        // and the method returns -1.
        val oneThirdOfRate = Math.round(sumRowRateFill / rows.size * 100).toDouble() / 100
        val oneThirdSum = listRateFill.sumOf { rate -> abs(rate - oneThirdOfRate).pow(2.0) }
        val standardDeviation: Double =
            kotlin.math.sqrt(oneThirdSum / rows.size.toDouble())
        val threshold = oneThirdOfRate - standardDeviation
        // When every cell is within 0.04 of the others in spread, the question is treated as
        // unanswered before any cell is tested.
        if (standardDeviation < 0.04) {
            return -1
        }
        var count = 0
        var maxIndex = -1
        listRateFill.forEachIndexed { index, d ->
            if (d < threshold) {
                count++
                maxIndex = index
            }
        }
        // Exactly one cell below the cut is the answer; several cells give -2, meaning more than
        // one bubble looks filled.
        return when (count) {
            0 -> -1
            1 -> {
                maxIndex
            }

            else -> {
                -2
            }
        }
    }


    //====================================================================================
    // List Matching - Chấm câu hỏi QMSBD
    //====================================================================================
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        // Same measurement as checkFillQuizCode, but with a wider 0.08 margin. It also records
        // each cell's raw nonzero pixel count, which is used only to break ties when several cells
        // pass. Returns -1 or a cell index, never -2.
        var count = 0
        val listRowRateFill = mutableListOf<Double>()
        val listFillArea = mutableListOf<Int>()
        var sumRowRateFill = 0.0
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whiteArea = Core.countNonZero(oneRowRect)
            listFillArea.add(whiteArea)
            val whiteRate =
                BigDecimal((rowArea - whiteArea) / rowArea).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            listRowRateFill.add(whiteRate)
            sumRowRateFill += whiteRate
            oneRowRect.release()
        }
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var maxIndex = -1
        listRowRateFill.forEachIndexed { index, value ->
            if (value - averageRowRateFill < -0.08) {
                count++
                maxIndex = index
            }
        }
        // When several cells pass, the one with the largest raw nonzero count wins. That compares
        // pixel counts, not ratios, so larger rectangles are favoured. newMaxValue starts at -1 so
        // the first cell always becomes the candidate, and ties keep the earliest index.
        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> {
                var newMaxIndex = -1
                var newMaxValue = -1
                listFillArea.forEachIndexed { index, inter ->
                    if (inter > newMaxValue) {
                        newMaxValue = inter
                        newMaxIndex = index
                    }
                }
                newMaxIndex
            }
        }
    }

    //====================================================================================
    // Matching - Chấm câu hỏi QMSBD
    //====================================================================================
    fun checkFillQMSBDA5(rows: List<Rect>, thresh: Mat): Int {
        // Line for line the same computation as checkFillQMSBD: truncated ratios, a 0.08 margin
        // below the truncated mean, and a largest-nonzero-count tiebreak when several cells pass.
        var count = 0
        val listRowRateFill = mutableListOf<Double>()
        val listFillArea = mutableListOf<Int>()
        var sumRowRateFill = 0.0
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whiteArea = Core.countNonZero(oneRowRect)
            listFillArea.add(whiteArea)
            val whiteRate =
                BigDecimal((rowArea - whiteArea) / rowArea).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            listRowRateFill.add(whiteRate)
            sumRowRateFill += whiteRate
            oneRowRect.release()
        }
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / rows.size).setScale(2, RoundingMode.DOWN).toDouble()
        var maxIndex = -1
        listRowRateFill.forEachIndexed { index, value ->
            if (value - averageRowRateFill < -0.08) {
                count++
                maxIndex = index
            }
        }
        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> {
                var newMaxIndex = -1
                var newMaxValue = -1
                listFillArea.forEachIndexed { index, inter ->
                    if (inter > newMaxValue) {
                        newMaxValue = inter
                        newMaxIndex = index
                    }
                }
                newMaxIndex
            }
        }
    }

    //====================================================================================
    // Matching - Chấm câu hỏi MP - 1 lựa chọn
    //====================================================================================
    fun checkFillQMP1A5(rows: List<Rect>, thresh: Mat): Int {
        // Truncated zero-pixel ratios are compared with their truncated mean using a fixed 0.04
        // margin, with no spread test. Returns -1 for none, the index for exactly one marked cell,
        // and -2 for several.
        var count = 0

        // List lưu tỉ lệ đen
        val listRowRateFill = mutableListOf<Double>()

        // Tổng tỉ lệ
        var sumRowRateFill = 0.0
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whiteArea = Core.countNonZero(oneRowRect)
            val whiteRate =
                BigDecimal((rowArea - whiteArea) / rowArea).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            listRowRateFill.add(whiteRate)
            sumRowRateFill += whiteRate
            oneRowRect.release()
        }

        // Trung bình cộng
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        // Lưu lại index của ô được tô
        var maxIndex = -1

        // Duyệt để tìm Max index
        listRowRateFill.forEachIndexed { index, value ->
            if (value - averageRowRateFill < -0.04) {
                count++
                maxIndex = index
            }
        }
        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> {
                -2
            }
        }
    }

    //====================================================================================
    // Chấm câu hỏi MP - 2 lựa chọn
    //====================================================================================
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        // Two-cell check: any list whose size is not exactly 2 returns -1 at once. Ratios are not
        // rounded here, and -2 is never returned.
        if (rows.size != 2) return -1

        val listRateFill = mutableListOf<Double>()
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whitePercent = (rowArea - Core.countNonZero(oneRowRect)) / rowArea
            // Lưu phần trăm ô trắng
            listRateFill.add(whitePercent)
            oneRowRect.release()
        }

        val r1 = listRateFill[0]
        val r2 = listRateFill[1]

        // Cells whose ratios differ by less than 0.06 cannot be told apart, so the answer is left
        // blank. Otherwise the lower ratio (more ink on a createThresh Mat) wins. Example: 0.55
        // and 0.85 differ by 0.30, so the result is 0.
        if (abs(r1 - r2) < 0.06) {
            return -1
        } else {
            return if (r1 < r2) 0 else 1
        }
    }

    //====================================================================================
    // Matching -  Chấm câu hỏi MP - 2 lựa chọn
    //====================================================================================
    fun checkFillQMP2A5(rows: List<Rect>, thresh: Mat): Int {
        // Truncated ratios and mean with a narrow 0.015 margin. Example: 0.5 and 0.75 average
        // 0.625, truncated to 0.62; only 0.5 is more than 0.015 below it, so the result is 0. With
        // two cells, at most one can sit below their mean, so -2 needs three or more rectangles.
        var count = 0

        // List lưu tỉ lệ đen
        val listRowRateFill = mutableListOf<Double>()

        // Tổng tỉ lệ
        var sumRowRateFill = 0.0
        rows.forEachIndexed { _, rowRect ->
            val oneRowRect = thresh.submat(rowRect)
            val rowArea = oneRowRect.width().toDouble() * oneRowRect.height().toDouble()
            val whiteArea = Core.countNonZero(oneRowRect)
            val whiteRate =
                BigDecimal((rowArea - whiteArea) / rowArea).setScale(2, RoundingMode.DOWN)
                    .toDouble()
            listRowRateFill.add(whiteRate)
            sumRowRateFill += whiteRate
            oneRowRect.release()
        }
        // Trung bình cộng
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / rows.size).setScale(2, RoundingMode.DOWN).toDouble()

        // Lưu lại index của ô được tô
        var maxIndex = -1

        // Duyệt để tìm Max index
        listRowRateFill.forEachIndexed { index, value ->
            if (value - averageRowRateFill < -0.015) {
                count++
                maxIndex = index
            }
        }
        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> {
                -2
            }
        }
    }


    //====================================================================================
    // Chấm câu hỏi MP - 3 lựa chọn
    //====================================================================================
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        // Lowest-ratio check for a grid column. column picks which indices are skipped: 0 skips
        // index 1; 1 and 2 skip index 0; 3 skips 0 and 1; any other value skips none. range is the
        // divisor for the mean and variance, not the measured count, so it matches only when cols
        // has 12 entries. Example: column 3 on 12 rectangles measures 10 cells and divides by 10.
        var numberRemove = -1
        var numberRemove1 = -1
        var range = 12 // Số ô được tính vào trung bình
        when (column) {
            0 -> {
                numberRemove = 1
                range = 11
            }

            1, 2 -> {
                numberRemove = 0
                range = 11
            }

            3 -> {
                numberRemove = 0
                numberRemove1 = 1
                range = 10
            }
        }
        val listRateFill = mutableListOf<Pair<Int, Double>>()
        var sumRowRateFill = 0.0
        cols.forEachIndexed { index, colRect ->
            if (index != numberRemove && index != numberRemove1) {
                val oneColRect = thresh.submat(colRect)
                val colArea = oneColRect.width().toDouble() * oneColRect.height().toDouble()
                // Ratio rounded half-up to two decimals through roundToInt; a zero-area rectangle
                // yields NaN, which roundToInt rejects.
                val whitePercent =
                    ((colArea - (Core.countNonZero(oneColRect))) / colArea * 100).roundToInt()
                        .toDouble() / 100

                listRateFill.add(Pair(index, whitePercent))
                sumRowRateFill += whitePercent

                oneColRect.release()
            }
        }

        val averageRowRateFill = sumRowRateFill / range.toDouble()
        val oneThirdSum = listRateFill.sumOf { rate ->
            abs(rate.second - averageRowRateFill).pow(2.0)
        }
        val standardDeviation: Double =
            kotlin.math.sqrt(oneThirdSum / range.toDouble())
        // A spread under 0.04 means no cell stands out, so the result is -1. This also covers an
        // empty measured list, whose spread is 0.
        if (standardDeviation < 0.04) {
            return -1
        }
        // The result is the original cols index of the lowest ratio, with ties going to the first.
        // Any column above the spread test yields exactly one answer, never -2.
        val minin = listRateFill.minByOrNull { it.second }
        if (minin != null) {
            return minin.first
        } else {
            return -1
        }
    }

    //====================================================================================
    // Matching - Chấm câu hỏi MP - 3 lựa chọn
    //====================================================================================
    fun checkFillQMP3A5(cols: List<Rect>, thresh: Mat, column: Int): Int {
        // Uses the same index skipping and range divisor as checkFillQMP3, but applies a fixed
        // 0.06 margin below the truncated mean instead of the spread test. maxIndex stores the
        // original cols index, not the position in listRateFill. Returns -1, the index, or -2.
        var numberRemove = -1
        var numberRemove1 = -1
        var range = 12
        when (column) {
            0 -> {
                numberRemove = 1
                range = 11
            }

            1, 2 -> {
                numberRemove = 0
                range = 11
            }

            3 -> {
                numberRemove = 0
                numberRemove1 = 1
                range = 10
            }
        }
        // Lưu index kèm theo rate black
        val listRateFill = mutableListOf<Pair<Int, Double>>()

        // Tổng tỉ lệ
        var sumRowRateFill = 0.0

        cols.forEachIndexed { index, colRect ->
            if (index != numberRemove && index != numberRemove1) {
                val oneColRect = thresh.submat(colRect)
                val colArea = oneColRect.width().toDouble() * oneColRect.height().toDouble()
                val whitePercent = BigDecimal((colArea - (Core.countNonZero(oneColRect).toDouble())) / colArea)
                    .setScale(2, RoundingMode.DOWN).toDouble()

                listRateFill.add(Pair(index, whitePercent))
                sumRowRateFill += whitePercent
                oneColRect.release()
            }
        }
        val averageRowRateFill =
            BigDecimal(sumRowRateFill / range)
                .setScale(2, RoundingMode.DOWN).toDouble()

        // Lưu lại index của ô được tô
        var maxIndex = -1

        // Duyệt để tìm Max index
        var count = 0
        listRateFill.forEach { rate ->
            if (rate.second - averageRowRateFill < -0.06) {
                count++
                maxIndex = rate.first
            }
        }


        return when (count) {
            0 -> -1
            1 -> maxIndex
            else -> -2
        }
    }


    /**
     * Binarises a BGR image so ink is 255 and paper is 0. The image is converted to gray, blurred
     * with a 3x3 Gaussian, then thresholded per pixel against a Gaussian-weighted local mean over
     * a block×block window minus c; darker pixels become 255 because of THRESH_BINARY_INV. block
     * must be odd and above 1 for adaptiveThreshold. The caller owns the returned Mat.
     */
    fun createThresh(
        paper: Mat, size: Double = 3.0,
        block: Int = 41,
        c: Double? = null): Mat {

        // When c is not given, the offset is 5 for the default 41-pixel block and 10 for any other
        // block size.
        val constantTemp: Double = c ?: if (block == 41) {
            5.0
        } else {
            10.0
        }
        val resultMat = Mat()
        val blackThresh = Mat()
        val thresh = Mat()

        cvtColor(paper, thresh, Imgproc.COLOR_BGR2GRAY)
        GaussianBlur(thresh, blackThresh, Size(3.0, 3.0), 2.0)
        adaptiveThreshold(blackThresh, resultMat, 255.0, ADAPTIVE_THRESH_GAUSSIAN_C, THRESH_BINARY_INV, block, constantTemp )

        // Erosion with a size×size rectangle takes the minimum over the window, so ink strokes
        // narrower than the kernel vanish and filled bubbles shrink slightly.
        val element = getStructuringElement(MORPH_RECT, Size(size, size))
        erode(resultMat, resultMat, element)

        return resultMat
    }

    /**
     * Same pipeline as createThresh, but with a plain local mean and non-inverted output. Pixels
     * brighter than the local mean minus c become 255, so paper is nonzero and ink is zero, and
     * the erosion grows the dark areas. The checkFill ratios therefore read with the opposite
     * meaning on this Mat.
     */
    fun createThreshBlack(paper: Mat, size: Double = 3.0,
                     block: Int = 41,
                     c: Double? = null): Mat {

        val constantTemp: Double = c ?: if (block == 41) {
            5.0
        } else {
            10.0
        }
        val resultMat = Mat()
        val blackThresh = Mat()
        val thresh = Mat()

        cvtColor(paper, thresh, Imgproc.COLOR_BGR2GRAY)
        GaussianBlur(thresh, blackThresh, Size(3.0, 3.0), 2.0)
        adaptiveThreshold(blackThresh, resultMat, 255.0, ADAPTIVE_THRESH_MEAN_C, THRESH_BINARY, block, constantTemp)

        val element = getStructuringElement(MORPH_RECT, Size(size, size))
        erode(resultMat, resultMat, element)

        return resultMat
    }

    /**
     * Crops by fractions of the source size, each truncated toward zero. The resulting rectangle
     * must fit inside the source, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        val startXWithRatio = source.width * cropRatioStartX
        val startYWithRatio = (source.height * cropRatioStartY)
        val widthWithRatio = (source.width * cropRatioWidth)
        val heightWithRatio = (source.height * cropRatioHeight)
        return Bitmap.createBitmap(
            source,
            startXWithRatio.toInt(),
            startYWithRatio.toInt(),
            widthWithRatio.toInt(),
            heightWithRatio.toInt()
        )
    }

    /**
     * Scales to half the display width in pixels and derives the height from the source aspect
     * ratio. Example: on a 1080-pixel-wide display, a 477×140 bitmap becomes 540 wide and
     * 540×140/477 ≈ 158.5, truncated to 158 high. It scales up as well as down.
     */
    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        val windowWidth = context.resources.displayMetrics.widthPixels / 2
        val scaledWidthToHeightRatio: Float = source.width.toFloat() / source.height
        val heightToUseForScaledBitmap = (windowWidth / scaledWidthToHeightRatio)
        return Bitmap.createScaledBitmap(
            source,
            windowWidth.toInt(),
            heightToUseForScaledBitmap.toInt(),
            true
        )
    }

    /**
     * Crops a fixed strip starting 24.8% from the left and 14.6% from the top, 47.7% wide and 7%
     * tall. On a 1000×2000 image, that is x 248, y 292, 477×140. An undecodable file makes
     * decodeFile return null, which fails the non-null crop parameter; that failure and any other
     * Throwable end in null.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        return try{
            val imgFile = getFilePNG(context, file)
            if(imgFile != null){
                val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                return resizeBitmapKeepAspectRatio(context, cropBitmapWithRatio(bitmap, 0.248f, 0.146f, 0.477f, 0.07f))
            }
            return null
        }
        catch(t: Throwable){
            t.printStackTrace()
            return null
        }
    }

    /**
     * Returns null when no file is found; otherwise returns whatever decodeFile gives, which is
     * itself null for an undecodable file.
     */
    fun getThumbnail(context: Context, file: String) : Bitmap?{
        return try{
            val imgFile = getFilePNG(context, file)
            if(imgFile != null){
                BitmapFactory.decodeFile(imgFile.absolutePath)
            }
            else {
                return null
            }
        }
        catch(t: Throwable){
            t.printStackTrace()
            return  null
        }
    }

    /**
     * The name is given without an extension; ".png" is appended before the search in file.
     */
    fun getFilePNG(context: Context, file: String): File? {
        return file(context, "$file.png")
    }

    /**
     * Only the first match in file's search order is deleted; copies under later roots stay, and
     * the delete result is ignored.
     */
    fun delete(context: Context, name: String) {
        val imgFile = getFilePNG(context, name)
        imgFile?.delete()
    }



    /**
     * Searches four locations in a fixed order and returns the first existing file:
     * filesDir/QuizMarker2025, externalCacheDir/QuizMarker2025, the external storage root's
     * QuizMarker2025, then the private directory from getDir, which Android names with an app_
     * prefix. If externalCacheDir is null, the File constructor treats the child as a relative
     * path.
     */
    private fun file(context: Context, name: String): File? {
        val fileSaveDefault = File(context.filesDir, "QuizMarker2025/$name")
        val fileSaveCache = File(context.externalCacheDir, "QuizMarker2025/$name")
        val fileSaveExtra = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$name")
        val obj = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name)
        if (fileSaveDefault.exists()) {
            return fileSaveDefault
        }
        if (fileSaveCache.exists()) {
            return fileSaveCache
        }
        if (fileSaveExtra.exists()) {
            return fileSaveExtra
        }
        if (obj.exists()) {
            return obj
        }
        return null
    }


    //========================================
    // Lưu file
    //========================================
    //========================================
    // getFileSave
    //========================================
    fun getFileSave(
        context: Context,
        name: String,
        isExternal: Boolean = false,
        quizName: String? = null
    ): File? {
        // Removes backslash, slash, +, ~, ^, %, @ and * from the name, so "a/b*c.png" becomes
        // "abc.png". The internal location ignores quizName; the external one nests under it when
        // it is non-empty. The returned File is only a path and is not created here.
        val replace = name.replace(Regex("[\\\\/+~^%@*]"), "")
        val dir: File
        if (isExternal) {
            if (quizName.isNullOrEmpty()) {
                dir = File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            } else {
                dir = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$quizName")
            }
        } else {
            dir = File(context.filesDir, "QuizMarker2025")
        }

        // mkdirs creates any missing parent dirs. Null is returned when the dir cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }

        return File(dir, replace)
    }

    //========================================
    // Copy File
    //========================================
    @Throws(IOException::class)
    fun copyFile(file: File?, fileDst: File?) {
        // Does nothing when either file is null or both share one absolute path. Opening the
        // output stream truncates the destination, which would empty the source before it is read.
        if (file != null && fileDst != null && file.absolutePath != fileDst.absolutePath) {
            var inputChannel: FileChannel? = null
            var fileChannel: FileChannel? = null
            try {
                inputChannel = FileInputStream(file).channel
                // If the output cannot be opened, the already open input channel is closed before
                // the error is rethrown.
                fileChannel = FileOutputStream(fileDst).channel
            } catch (th: Throwable) {
                inputChannel?.close()
                throw th
            }

            try {
                if (inputChannel != null) {
                    // Copies from offset 0 for the whole input size in one transferTo call into
                    // the destination channel.
                    inputChannel.transferTo(0, inputChannel.size(), fileChannel)
                }
            } catch (th2: Throwable) {
                // On a copy failure, both channels are closed and the original error is rethrown
                // to the caller.
                inputChannel?.close()
                if ((fileChannel == null)) {
                    throw th2
                } else {
                    fileChannel.close()
                    throw th2
                }
            }
            inputChannel?.close()
            if (fileChannel == null) {
                return
            }
            fileChannel.close()
        }
    }

    /**
     * Writes the bitmap as PNG into the internal QuizMarker2025 folder under the sanitised name
     * plus ".png". PNG is lossless, so the quality argument of 100 is ignored. If the folder
     * cannot be made, nothing is written; write errors are only logged, never thrown.
     */
    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
        val file = getFileSave(
            context,
            "$name.png",
        )
        if (file != null) {
            try {
                val fileOutputStream = FileOutputStream(file)
                val bufferedOutputStream = BufferedOutputStream(fileOutputStream)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream)
                bufferedOutputStream.flush()
                bufferedOutputStream.close()
            } catch (e: Throwable) {
                Log.w("TAG", "Error saving image file: " + e.message)
            }
        }
    }

    /**
     * Encodes the string as a DEFAULT_WIDTH-square QR bitmap with ZXing's BarcodeEncoder; content
     * that ZXing cannot encode surfaces as WriterException.
     */
    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        val barcodeEncoder = BarcodeEncoder()
        return barcodeEncoder.encodeBitmap(
            encode, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH
        )
    }

}
