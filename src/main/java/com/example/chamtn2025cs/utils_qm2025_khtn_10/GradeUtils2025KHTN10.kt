/*
 * Grades scanned answer sheets by picking the filled bubble in each group of cells. createThresh
 * or createThreshBlack first turns a BGR paper image into a binary Mat with OpenCV. The checkFill
 * methods then read bubble rectangles on that Mat. For each cell they compute the share of zero
 * pixels and compare it with the other cells; the lowest share is taken as the marked one. Other
 * helpers convert Mats to Bitmaps, round scores, crop and scale thumbnails, locate or save PNGs
 * under a QuizMarker2025 folder, copy files and render QR codes. The object holds no mutable
 * state.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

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
import kotlin.math.sqrt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object GradeUtils2025KHTN10 {
    /**
     * Side length in pixels of the square QR bitmap made by generateQRCode.
     */
    private const val DEFAULT_WIDTH = 500
    private const val appPrefix = "123456789"
    private const val version = "001"

    /**
     * Rounds half-up at the third decimal and returns two decimals. Example: 0.125 becomes 125,
     * the last digit 5 bumps 12 to 13, and the result is "0.13". toLong drops every digit past the
     * third decimal.
     */
    fun roundNumber(num: Double): String {
        var r = (num * Math.pow(10.0, (3).toDouble())).toLong()
        val last_digit = r % 10
        r /= 10
        if (last_digit < 5) {
        } else {
            r++
        }
        val d = r / Math.pow(10.0, (2).toDouble())
        var result = "0.00"
        try {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is;
            // "0.00" is returned only if formatting throws.
            result = String.format(Locale.ENGLISH, "%.2f", d)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun matToBitmap(mat: Mat): Bitmap{
        // Utils.matToBitmap needs a destination with exactly the Mat's width and height, so the
        // bitmap is sized from cols and rows.
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }

    /**
     * Returns -1 when no cell is clearly darker, the index when exactly one is, and the
     * lowest-ratio index when several are. Example: ratios [0.90, 0.90, 0.50, 0.90] give an
     * average of 0.80. Only 0.50 is more than 0.04 below it, so the result is 2. An empty list
     * makes the average NaN, which BigDecimal rejects with NumberFormatException.
     */
    fun checkFillQuizCode(rows: List<Rect>, thresh: Mat): Int {

        var cells = rows
        var arr: MutableList<Double> = mutableListOf()
        var sum1 = 0.0
        var avgValue: Double
        var grayValue: Double;
        for (i in 0 until cells.size) {
            var roi =  thresh.submat(cells[i])
            var totalPixels:Double = (roi.width() * roi.height()).toDouble();
            var greenPixels:Double = (totalPixels - Core.countNonZero(roi)).toDouble()
            // The zero-pixel share is truncated, not rounded, to two decimals; the average below
            // is truncated the same way.
            grayValue =  BigDecimal(greenPixels/totalPixels).setScale(2, RoundingMode.DOWN).toDouble();
            arr.add(grayValue);
            sum1 += grayValue;
            roi.release()
        }

        avgValue =  BigDecimal(sum1/cells.size).setScale(2, RoundingMode.DOWN).toDouble();
        var check = 0
        var index = -1;
        var index2: Int = -1;
        var value = Double.MAX_VALUE;

        for ((i, item) in arr.withIndex()) {
            if (item - avgValue < -0.04) {
                check++;
                index = i;
            }

            // The strict less-than keeps the first of equal minima; index2 is used only when more
            // than one cell passes the threshold.
            if (item < value){
                index2 = i
                value = item;
            }
        }
        return when (check) {
            0 -> {
                -1;
            };

            1 -> {
                index;
            };

            else -> {
                index2
            }
        }
    }

    /**
     * Works like checkFillQuizCode but needs a gap of 0.08 below the average. When several cells
     * pass, it chooses by raw pixel counts instead of ratios.
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int{
        var cells = rows;

        var arr: MutableList<Double> = mutableListOf()
        var grayValue: Double;
        var grayValues: MutableList<Int> = mutableListOf()
        var sum1 = 0.0
        var avgValue: Double

        // Phát hiện trắng để biết tô
        for (i in 0 until cells.size) {
            var roi = thresh.submat(cells[i])
            var totalPixels: Double = (roi.width() * roi.height()).toDouble()
            var green = Core.countNonZero(roi)
            // grayValues keeps the raw nonzero counts used only for the multi-candidate choice
            // below.
            grayValues.add(green)
            var greenPixels: Double = (totalPixels - green).toDouble()
            grayValue =  BigDecimal(greenPixels/totalPixels).setScale(2, RoundingMode.DOWN).toDouble()
            arr.add(grayValue);
            sum1 += grayValue;
            roi.release()
        }

        avgValue =  BigDecimal(sum1/cells.size).setScale(2, RoundingMode.DOWN).toDouble()
        var check = 0
        var index: Int = -1;
        var index2: Int = -1;

        for ((i, item) in arr.withIndex()) {
            if (item - avgValue < -0.08) {
                check++
                index = i
            }
        }

        if(check == 0){
            return -1
        }else if(check == 1){
            return index
        }

        // Nhiều ô bị tô: chọn ô có nhiều pixel khác 0 nhất
        index2 = grayValues.withIndex().maxByOrNull { it.value }?.index ?: -1

        // The chosen cell has the most nonzero pixels in absolute terms, so it matches the lowest
        // ratio only when the cells are the same size. maxByOrNull keeps the first cell on ties.
        return index2
    }


    /**
     * Uses the population standard deviation to mark cells. Example: [0.9, 0.9, 0.9, 0.3] gives an
     * average of 0.75 and a deviation of about 0.26, so the cut is 0.49. Only index 3 falls below
     * it and is returned. A deviation under 0.04 means a uniform row and returns -1; two or more
     * marked cells return -2.
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        // Đọc giá trị pixel xám trong đáp án
        var arr: MutableList<Double> = mutableListOf()
        var sum1 = 0.0
        var avgValue: Double

        for (i in 0 until rows.size) {
            var roi = thresh.submat(rows[i])
            // Đếm pixel màu xanh
            var totalPixels = roi.width().toDouble() * roi.height()
            // Math.round on the value times 100, divided by 100.0, rounds half-up to two decimals,
            // unlike the truncation in the methods above.
            var grayValue = Math.round((totalPixels - Core.countNonZero(roi)) / totalPixels * 100) / 100.0
            arr.add(grayValue)
            sum1 += grayValue
            roi.release()
        }

        // Tính độ lệch chuẩn
        avgValue = Math.round(sum1 / rows.size * 100) / 100.0

        var variance: Double = 0.0
        val sumSquaredDiff = arr.map { Math.pow(it - avgValue, 2.0) }.sum()
        variance = sumSquaredDiff / rows.size

        val standardDeviation = Math.sqrt(variance)

        if(standardDeviation < 0.04){
            // Tất cả giá trị bằng nhau
            return -1
        }

        val avgDelta = avgValue - standardDeviation;

        var checkFill = 0
        var index: Int = -1;
        for ((i, item) in arr.withIndex()) {
            if(item < avgDelta)
            {
                checkFill++
                index = i
            }
        }

        return if(checkFill == 0){
            -1
        }else if(checkFill == 1){
            index
        }else if(checkFill > 1){
            -2
        }else{
            -2
        }
    }

    /**
     * Check thông điệp đa phương án 2
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        // Decides between exactly two cells using unrounded ratios; any other count returns -1.
        // Example: [0.85, 0.60] differ by 0.25, so cell 1, the lower one, is returned. Gaps under
        // 0.06 return -1.
        if(rows.size != 2)
            return -1

        var cells = rows;
        var arr: MutableList<Double> = mutableListOf()
        var grayValue: Double;
        for (i in 0 until cells.size) {
            var roi = thresh.submat(cells[i])
            var totalPixels:Double = (roi.width().toDouble() * roi.height())
            var greenPixels:Double = (totalPixels - Core.countNonZero(roi))
            grayValue = greenPixels/totalPixels
            arr.add(grayValue);
            roi.release()
        }

        var sta0 = arr[0];
        var sta1 = arr[1];

        // Nếu mà giá trị tô cái này > cái kia + 0.06 thì mới xem là tô cái kia

        if(abs(sta0-sta1) < 0.06){
            return -1
        }

        if(sta0 < sta1){
            return 0
        }else{
            return 1
        }
    }

    /***
     * Check thông điệp đa phương án 3
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        var arr: MutableList<Pair<Int, Double>> = mutableListOf()
        var sum1 = 0.0
        var avgValue: Double

        // Số ô dùng để tính trung bình và độ lệch chuẩn
        var cellCount = 11;

        var ignore1 = -1;
        var ignore2 = -1;

        // column selects which cells are skipped and the divisor: 0 skips index 1, 1 and 2 skip
        // index 0, 3 skips indexes 0 and 1, and other values skip none and divide by 12.
        if(column == 0){
            cellCount = 11
            ignore1 = 1;
        }else if(column == 1 || column == 2){
            cellCount = 11
            ignore1 = 0;
        }else if(column == 3){
            cellCount = 10;
            ignore1 = 0;
            ignore2 = 1;
        }else{
            cellCount = 12;
        }

        // Đọc giá trị pixel xám trong đáp án
        for (i in 0 until cols.size) {
            if(i == ignore1){
                continue;
            }

            if(i == ignore2){
                continue;
            }

            var roi = thresh.submat(cols[i])

            // Đếm pixel màu xanh
            var totalPixels:Double = roi.width().toDouble() * roi.height()
            var grayValue:Double = ((totalPixels - Core.countNonZero(roi)) / totalPixels * 100).roundToInt() / 100.0
            arr.add(Pair(i, grayValue))
            sum1 += grayValue
            roi.release()
        }

        // The divisor is the fixed cellCount, not arr.size, so the mean and deviation match the
        // cells read only when cols holds 12 rects.
        avgValue = sum1 / cellCount

        val squaredDifferences = arr.map { (it.second - avgValue).pow(2) }
        val variance = squaredDifferences.sum() / cellCount
        val standardDeviation = sqrt(variance)

        if(standardDeviation < 0.04){
            // Tất cả giá trị bằng nhau
            return -1
        }

        // Returns the original index stored in the pair, not the position in arr. The lowest cell
        // wins even when several are dark, and ties go to the first.
        var minScore = arr.minByOrNull { it.second } ?: return -1; // Không có ô nào thì trả về -1

        return minScore.first
    }

    /**
     * Hàm tạo ảnh ngưỡng (đen trắn) vùng giấy
     */
    fun createThresh(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat {
        var quanCut: Double;
        if(c != null){
            quanCut = c;
        }else if(block == 41){
            quanCut = 5.0;
        }else{
            quanCut = 10.0;
        }

        val thresh = Mat();
        val gray = Mat();
        var blur = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(gray, blur, Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(blur, thresh,255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, block, quanCut)
        Imgproc.erode(thresh, thresh, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size)))
        return thresh
    }

    /**
     * Hàm tạo ảnh ngưỡng (đen trắn) vùng giấy
     */
    fun createThreshBlack(paper: Mat, size: Double = 3.0, block: Int = 41, c: Double? = null): Mat {
        var quanCut: Double;
        if(c != null){
            quanCut = c;
        }else if(block == 41){
            quanCut = 5.0;
        }else{
            quanCut = 10.0;
        }

        val thresh = Mat();
        val gray = Mat();
        var blur = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(gray, blur, Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(blur, thresh,255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, quanCut)
        Imgproc.erode(thresh, thresh, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size)))
        return thresh
    }

    /**
     * @param cropRatioStartX: vị trí X bắt đầu (từ trái sang phải)
     * @param cropRatioStartY: vị trí Y bắt đầu (từ trên xuống)
     * @param cropRatioWidth: % chiều rộng (từ trái sang phải)
     * @param cropRatioHeight: % chiều cao để crop
     */
    fun cropBitmapWithRatio(
        source: Bitmap,
        cropRatioStartX: Float,
        cropRatioStartY: Float,
        cropRatioWidth: Float,
        cropRatioHeight: Float
    ): Bitmap {
        // Each fraction is multiplied by the source size and truncated. Example: a 1000-pixel
        // width with start 0.248 and width 0.477 gives x 248 and width 477. createBitmap throws
        // when the region passes the source edge.
        var b: Bitmap = Bitmap.createBitmap(
            source, (source.width * cropRatioStartX).toInt(),
            (source.height * cropRatioStartY).toInt(),
            (source.width * cropRatioWidth).toInt(),
            (source.height * cropRatioHeight).toInt()
        )
        return b
    }

    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        // The target width is half the screen width, and the height follows the aspect ratio.
        // Example: a 1080-pixel screen gives 540, and a 2000x1000 source then gives a height of
        // 270.
        val widthDefault = context.resources.displayMetrics.widthPixels / 2
        val aspectRatio = source.width.toFloat() / source.height.toFloat()
        val height = widthDefault / aspectRatio

        val resizedBitmap = Bitmap.createScaledBitmap(source, widthDefault, height.toInt(), true)
        return resizedBitmap
    }

    fun getThumbnailCrop(context: Context, file:String): Bitmap? {
        try {
            var file = getFilePNG(context, file)
            if(file != null){
                val bitmap = BitmapFactory.decodeFile(file.absolutePath);
                // Crops a fixed band of the sheet. Any failure is caught and yields null,
                // including a file that BitmapFactory cannot decode.
                var cropImage = cropBitmapWithRatio(bitmap, 0.248f, 0.146f, .477f, .0700f)
                return resizeBitmapKeepAspectRatio(context, cropImage)
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
        return null
    }

    fun getThumbnail(context: Context, file:String): Bitmap? {
        try {
            var file = getFilePNG(context, file)
            if(file != null){
                val bitmap = BitmapFactory.decodeFile(file.absolutePath);
                return bitmap
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
        return null
    }

    fun getFilePNG(context: Context, file:String): File? {
        return file(context, "${file}.png")
    }

   fun delete(context: Context, name: String){
       var file = getFilePNG(context, name)
       file?.delete()
   }

    /**
     * Looks in four places in order: app files, external cache, external storage root, then the
     * app_ directory made by getDir. The first existing file wins, and null means none was found.
     */
    private fun file(context: Context, name: String):File?{
        var fileLocal = File(context.filesDir, "QuizMarker2025/${name}");
        var fileCache = File(context.externalCacheDir, "QuizMarker2025/${name}");
        var fileExternal = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/${name}");
        var fileDir = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name);

        if(fileLocal.exists()){
            return fileLocal;
        }else if(fileCache.exists()){
            return fileCache;
        }else if(fileExternal.exists()){
            return fileExternal;
        }else if(fileDir.exists()){
            return fileDir;
        }
        return null
    }

    /**
     * Lấy đường dẫn để lưu ảnh
     */
    fun getFileSave(context: Context, name: String, isExternal: Boolean = false, quizName: String? = null): File? {
        // Removes backslash, slash, + ~ ^ % @ and *, so the name cannot add path levels. Example:
        // "a/b*c.png" becomes "abc.png".
        val name = name.replace("[\\\\/+~^%@*]".toRegex(), "")

        var fileDir: File?
        if(isExternal){
            if(quizName.isNullOrEmpty()){
                fileDir = File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            }else{
                fileDir = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/${quizName}")
            }
        }else{
            fileDir = File(context.filesDir, "QuizMarker2025");
        }
        if(!fileDir.exists()){
            // mkdirs also creates a missing QuizMarker2025 parent; null is returned if it fails.
            if(!fileDir.mkdirs()){
                return null;
            }
        }
        val file = File(fileDir, name)
        return file
    }

    @Throws(IOException::class)
    fun copyFile(file:File?, fileDst:File?){
        // Returning early when both paths are equal prevents FileOutputStream from truncating the
        // source before it is read.
        if(file==null || fileDst==null || file.absolutePath == fileDst.absolutePath)
            return
        var src: FileChannel? = null;
        var dst: FileChannel? = null;
        try{
            src = FileInputStream(file).channel;
            dst = FileOutputStream(fileDst).channel;
        }catch (t:Throwable){
            src?.close();
            throw t
        }
        if(src != null){
            try{
                src.transferTo(0, src.size(), dst);
            }catch (t:Throwable){
                src.close();
                dst?.close();
                throw t
            }
        }
        src?.close();
        dst?.close();
    }

    /**
     * Hàm save bitmap
     * @param name: tên ảnh, lưu với đuôi .png
     */
    fun saveBitmap( context: Context, name: String, bitmap: Bitmap) {

        // Writes to the internal QuizMarker2025 folder, which file() searches first. Closing the
        // buffered stream also closes fos. PNG is lossless, so the quality value 100 has no
        // effect. Errors are logged and not thrown.
        val file = getFileSave(context, "$name.png")

        if(file != null){
            try {
                val fos = FileOutputStream(file)
                val bs = BufferedOutputStream(fos)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs)
                bs.flush()
                bs.close()
            } catch (t: Throwable) {
                Log.w("TAG", "Error saving image file: " + t.message)
            }
        }

    }

    @Throws(WriterException::class)
    fun generateQRCode(encode: String): Bitmap {
        // Produces a DEFAULT_WIDTH square QR bitmap; encodeBitmap throws WriterException when the
        // text cannot be encoded.
        val barcodeEncoder = BarcodeEncoder()
        return barcodeEncoder.encodeBitmap(encode, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_WIDTH)
    }

}
