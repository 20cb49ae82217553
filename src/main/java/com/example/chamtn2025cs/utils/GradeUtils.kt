/*
 * Collects the helpers for grading scanned answer sheets. createThresh or createThreshBlack turns
 * a BGR sheet image into a binary Mat, and the checkFill functions then measure the share of zero
 * pixels inside each bubble rectangle to decide which box is marked. The file helpers look up and
 * save PNGs under a QuizMarker2025 folder, and the thumbnail functions crop and scale those PNGs,
 * with two of them sharing one LRU cache. Answer keys travel as QR codes: encodeQuiz reads codes
 * and answers from KeyCodeDB and ScoreDB into JSON arrays, encodeAsBitmaps draws them, and
 * decodeData parses the same layout back and rewrites both databases.
 */
package com.example.chamtn2025cs.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.util.Log
import androidx.collection.LruCache
import com.example.chamtn2025cs.LoginActivity
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.google.firebase.auth.FirebaseAuth
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

object GradeUtils {
    private const val DEFAULT_WIDTH = 500
    private const val appPrefix = "123456789"
    private const val version = "001"
    /**
     * The cache size is counted in kilobytes of the maximum heap divided by eight, and sizeOf
     * counts each bitmap in kilobytes to match.
     */
    private val cacheSize = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    /**
     * Keys are the bare names passed to getThumbnailCrop and getThumbnailCropQM6Hor, which both
     * read from and write to this one cache.
     */
    private val imageCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * Returns the signed-in user's uid. With no current user it signs out, opens LoginActivity,
     * finishes the calling activity and returns null.
     */
    fun kickOut(context: Activity): String? {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser == null) {
            auth.signOut()
            context.startActivity(Intent(context, LoginActivity::class.java))
            context.finish()
            return null
        }
        return currentUser.uid
    }

    /**
     * Expects a 3-channel BGR Mat. After a grayscale conversion and a 3x3 blur, each pixel darker
     * than its Gaussian-weighted block mean minus C becomes 255 and the rest become 0. An erosion
     * with a size×size rectangle then shrinks those 255 regions. OpenCV requires block to be odd
     * and greater than 1.
     */
    fun createThresh(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        // With no explicit c, the default block of 41 gets 5.0 and any other block gets 10.0, so
        // block 31 uses 10.0.
        val cFinal = c ?: if (block == 41) 5.0 else 10.0
        val thresh = Mat()
        val gray = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(gray, blurred, org.opencv.core.Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(
            blurred,
            thresh,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            block,
            cFinal
        )
        Imgproc.erode(
            thresh, thresh, Imgproc.getStructuringElement(
                Imgproc.MORPH_RECT, org.opencv.core.Size(
                    size,
                    size
                )
            )
        )
        return thresh
    }

    /**
     * Same pipeline as createThresh, but with a plain mean threshold and no inversion: pixels
     * brighter than the block mean minus C become 255, and dark marks stay 0. The erosion then
     * thins the white areas, so dark regions grow instead.
     */
    fun createThreshBlack(
        paper: Mat,
        size: Double = 3.0,
        block: Int = 41,
        c: Double? = null
    ): Mat {
        val cFinal = c ?: if (block == 41) 5.0 else 10.0
        val thresh = Mat()
        val gray = Mat()
        val blurred = Mat()
        Imgproc.cvtColor(paper, gray, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(gray, blurred, org.opencv.core.Size(3.0, 3.0), 2.0)
        Imgproc.adaptiveThreshold(
            blurred,
            thresh,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY,
            block,
            cFinal
        )
        Imgproc.erode(
            thresh,
            thresh,
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, org.opencv.core.Size(size, size))
        )
        return thresh
    }

    /**
     * Làm tròn đến 2 chữ số thập phân
     */
    fun roundNumber(num: Double): String {
        // toLong drops every digit after the third decimal, so those digits never affect the
        // rounding.
        val number1 = (num * 10.0.pow(3)).toLong()
        val digit = (number1 % 10).toInt()
        val numberReturn = if (digit < 5) {
            number1 / 10 / 10.0.pow(2)
        } else {
            (number1 / 10 + 1) / 10.0.pow(2)
        }
        // Sử dụng Locale.ENGLISH để đảm bảo dấu chấm
        return try {
            String.format(Locale.ENGLISH, "%.2f", numberReturn)
        } catch (e: Exception) {
            e.printStackTrace()
            "0.00"
        }
    }

    /**
     * The bitmap takes the Mat's own size. Utils.matToBitmap accepts 1-, 3- or 4-channel 8-bit
     * Mats.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    /**
     * Kiểm tra điền đáp án Cho QM Single/Multiple Bubble Radio
     */
    fun checkFillQMSBD(rows: List<Rect>, thresh: Mat): Int {
        matToBitmap(thresh)
        val points = mutableListOf<Double>()
        var total = 0.0
        rows.forEachIndexed { _, rect ->
            val roi: Mat = thresh.submat(rect)
            val total1 = (roi.width() * roi.height()).toDouble()
            val temp = Core.countNonZero(roi)
            // Rounding to two decimals: a box that is 62.4% zero pixels gives 0.62.
            val percent = Math.round((total1 - temp) / total1 * 100) / 100.0
            points.add(percent)
            total += percent
            roi.release()
        }
        // With an empty rows list, average ends up 0.0 and the deviation is NaN. The NaN
        // comparison below is false, so the empty-points branch returns -1.
        val average = Math.round(total / rows.size * 100) / 100.0
        val root = points.map { (it - average).pow(2) }
        val deviation = sqrt(root.sum() / rows.size)
        // A row whose boxes all read nearly alike, whether all blank or all dark, counts as
        // unanswered and returns -1.
        if (deviation < 0.04) return -1
        return if (points.isNotEmpty()) {
            // Tìm index có min
            var minIndex = 0
            var minValue = points[0]
            for (i in 1 until points.size) {
                // The strict comparison keeps the first index when two boxes share the minimum.
                if (minValue.compareTo(points[i]) > 0) {
                    minValue = points[i]
                    minIndex = i
                }
            }
            minIndex
        } else {
            -1 // Trả về -1 nếu list rỗng (tương tự None)
        }
    }

    /**
     * Kiểm tra điền đáp án Cho QM Place
     */
    fun checkFillQMP1(rows: List<Rect>, thresh: Mat): Int {
        var total = 0.0
        val points: MutableList<Double> = rows.mapIndexed { _, rect ->
            val roi = thresh.submat(rect)
            val totalPixels = roi.width() * roi.height()
            val nonZeroPixels = Core.countNonZero(roi)
            // rows must not be empty and each rect must have an area. Otherwise the division
            // yields NaN, and BigDecimal throws on NaN.
            val percent = (BigDecimal(((totalPixels - nonZeroPixels) / totalPixels.toDouble()))
                .setScale(2, RoundingMode.DOWN)).toDouble()
            total += percent
            roi.release()
            percent
        } as MutableList<Double>
        val average =
            (BigDecimal(total / rows.size).setScale(2, RoundingMode.DOWN)).toDouble()

        var countCircleFill = 0
        var index = -1
        points.forEachIndexed { i, point ->
            if (point - average < -0.04) {
                countCircleFill += 1
                index = i
            }

        }
        return if (countCircleFill == 0) -1
        else if (countCircleFill != 1) -2
        else index
    }

    /**
     * Kiểm tra điền đáp án Cho QM Order
     */
    fun checkFillQMP2(rows: List<Rect>, thresh: Mat): Int {
        matToBitmap(thresh)

        if (rows.size != 2) return -1
        val fillRatios: MutableList<Double> = rows.map { rect ->
            val roi = thresh.submat(rect)
            val totalPixels = roi.width().toDouble() * roi.height()
            val nonZeroPixels = Core.countNonZero(roi)
            val percent = (totalPixels - nonZeroPixels) / totalPixels
            roi.release()
            percent
        }.toMutableList()
        val correctRatio = fillRatios[0]
        val wrongRatio = fillRatios[1]

        // Nếu 2 đáp án tô gần giống nhau thì không cho điểm
        if (abs(correctRatio - wrongRatio) < 0.06) return -1

        if (correctRatio < wrongRatio) return 0 // tô Đúng
        // Tô Sai
        else return 1
    }

    /**
     * Kiểm tra điền đáp án Cho QM Horizontal
     */
    fun checkFillQMP3(cols: List<Rect>, thresh: Mat, column: Int): Int {
        var off = -1
        var offMinus = -1
        var length = 12
        when (column) {
            1, 2 -> {
                off = 0
                // offMinus -1 matches no index, so only off is skipped here.
                offMinus = -1
                length = 11
            }

            3 -> {
                off = 0
                offMinus = 1
                length = 10
            }

            0 -> {
                off = 1
                offMinus = -1
                length = 11
            }
        }
        val points = mutableListOf<Pair<Int, Double>>()
        var total = 0.0
        cols.forEachIndexed { index, rect ->
            if (index != off && index != offMinus) {
                val roi = thresh.submat(rect)
                val totalPixels = (roi.width() * roi.height()).toDouble()
                val nonZeroPixels = Core.countNonZero(roi)
                val result = totalPixels - nonZeroPixels
                val percent = ((result / totalPixels) * 100).roundToInt() / 100.0
                points.add(index to percent)
                total += percent
                roi.release()
            }
        }
        // The average divides by length rather than by the number of measured boxes, so cols is
        // expected to hold exactly length unskipped rects.
        val average = total / length
        // Tính toán độ lệch chuẩn
        val root = points.map { (it.second - average).pow(2) }
        val deviation = sqrt(root.sum() / length)
        if (deviation < 0.04) return -1
        // The returned value is the box's index in cols, so skipped positions still count. For
        // column 3, a mark in the first measured box returns 2. With nothing measured it returns
        // -1.
        return points.minByOrNull { it.second }?.first ?: -1
    }
    // --- Hàm Crop Ảnh ---

    /**
     * Cắt ảnh với tỷ lệ phần trăm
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

    /**
     * Resize ảnh giữ tỷ lệ, chiều rộng bằng nửa chiều rộng màn hình
     */
    fun resizeBitmapKeepAspectRatio(context: Context, source: Bitmap): Bitmap {
        val width = context.resources.displayMetrics.widthPixels / 2
        val height = (width / (source.width.toFloat() / source.height)).toInt()
        return Bitmap.createScaledBitmap(source, width, height, true)
    }

    /**
     * Uncached form of getThumbnailCrop. A missing file returns null. A file that decodes to null
     * leads to an exception in the crop, and the catch turns any such failure into null.
     */
    fun getThumbnailCrop1(context: Context, file: String): Bitmap? {
        return try {
            val fileImage = getFilePNG(context, file)
            if (fileImage == null) null
            else {
                val img = BitmapFactory.decodeFile(fileImage.absolutePath)
                val newImg = cropBitmapWithRatio(img, 0.248f, 0.146f, 0.477f, 0.07f)
                resizeBitmapKeepAspectRatio(context, newImg)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Checks the cache before touching storage and stores only successful results. A missing file
     * is therefore searched for again on every call.
     */
    fun getThumbnailCrop(context: Context, file: String): Bitmap? {
        imageCache[file]?.let { return it }
        return try {
            val fileImage = getFilePNG(context, file)
            if (fileImage == null) null
            else {
                val img = BitmapFactory.decodeFile(fileImage.absolutePath)
                val newImg = cropBitmapWithRatio(img, 0.248f, 0.146f, 0.477f, 0.07f)
                val resizedImg = resizeBitmapKeepAspectRatio(context, newImg)
                imageCache.put(file, resizedImg)
                resizedImg
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uncached variant using a larger crop region than getThumbnailCrop1, then the same
     * half-screen resize.
     */
    fun getThumbnailCropQM6Hor1(context: Context, file: String): Bitmap? {
        return try {
            val fileImage = getFilePNG(context, file)
            if (fileImage == null) null
            else {
                val img = BitmapFactory.decodeFile(fileImage.absolutePath)
                val newImg = cropBitmapWithRatio(img, 0.05f, 0.06f, 0.54f, 0.25f)
                resizeBitmapKeepAspectRatio(context, newImg)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Cached counterpart of getThumbnailCropQM6Hor1, sharing imageCache and its keys with
     * getThumbnailCrop.
     */
    fun getThumbnailCropQM6Hor(context: Context, file: String): Bitmap? {
        imageCache[file]?.let { return it }
        return try {
            val fileImage = getFilePNG(context, file)
            if (fileImage == null) null
            else {
                val img = BitmapFactory.decodeFile(fileImage.absolutePath)
                val newImg = cropBitmapWithRatio(img, 0.05f, 0.06f, 0.54f, 0.25f)
                val resizedImg = resizeBitmapKeepAspectRatio(context, newImg)
                imageCache.put(file, resizedImg)
                resizedImg
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the whole decoded image at full size, with no crop, resize or cache. BitmapFactory
     * returns null for a file it cannot decode.
     */
    fun getThumbnail(context: Context, file: String): Bitmap? {
        return try {
            val fileImage = getFilePNG(context, file)
            if (fileImage == null) null
            else BitmapFactory.decodeFile(fileImage.absolutePath)

        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * get png file
     */
    fun getFilePNG(context: Context, file: String): File? {
        return file(context, file + ".png")
    }

    /**
     * Deletes only the first matching copy found by the search. When no location has the file,
     * nothing happens.
     */
    fun delete(context: Context, name: String) {
        getFilePNG(context, name)?.delete()
    }

    /**
     * lấy file
     */
    private fun file(context: Context, name: String): File? {
        var retVal: File? = null
        var file = File(context.filesDir, "QuizMarker2025/$name")
        if (file.exists()) return file
        file = File(context.externalCacheDir, "QuizMarker2025/$name")
        if (file.exists()) return file
        file = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$name")
        if (file.exists()) return file
        // getDir creates its directory when missing, so even a failed lookup can leave that empty
        // folder behind.
        file = File(context.getDir("QuizMarker2025", Context.MODE_PRIVATE), name)
        if (file.exists()) return file
        return retVal
    }

    /**
     * Lấy file để lưu
     */
    fun getFileSave(
        context: Context,
        name: String,
        isExternal: Boolean = false,
        quizName: String? = null
    ): File? {
        val nameNew = name.replace(Regex("[\\\\/+~^%@*]"), "") // filter name file
        var folder: File
        if (isExternal) {
            if (quizName.isNullOrEmpty()) {
                folder = File(Environment.getExternalStorageDirectory(), "QuizMarker2025")
            } else {
                folder = File(Environment.getExternalStorageDirectory(), "QuizMarker2025/$quizName")
            }
        } else {
            folder = File(context.filesDir, "QuizMarker2025")
        }
        if (!folder.exists()) {
            // mkdirs, so a quiz subfolder is made with its parent folder.
            if (!folder.mkdirs()) return null
        }
        return File(folder, nameNew)
    }

    /**
     * copy file từ file này sang file khác
     * @param file source file to get FileChannel
     * @param fileDst dest file to get FileChannel
     */
    fun copyFile(file: File?, fileDst: File?) {
        // Copying a file onto itself is skipped because opening a FileOutputStream on the
        // destination empties it before any read.
        if (file == null || fileDst == null || file.absolutePath == fileDst.absolutePath) {
            return
        }
        var src: FileChannel? = null
        var dst: FileChannel? = null
        // Failures while opening or transferring are caught and ignored, so the caller gets no
        // signal about whether the copy happened.
        try {
            src = FileInputStream(file).channel
            dst = FileOutputStream(fileDst).channel
        } catch (_: Throwable) {
        }
        src?.let {
            try {
                src.transferTo(0, src.size(), dst)
            } catch (_: Throwable) {

            } finally {
                src.close()
            }
        }
        dst?.close()
    }

    /**
     * Writes name.png into the internal QuizMarker2025 folder, replacing any existing file. PNG is
     * lossless, so the quality value of 100 has no effect. Failures are only logged.
     */
    fun saveBitmap(context: Context, name: String, bitmap: Bitmap) {
        val file = getFileSave(context, "$name.png") ?: return
        try {
            val fos = FileOutputStream(file)
            val bos = BufferedOutputStream(fos)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.flush()
            bos.close()
        } catch (e: Throwable) {
            Log.w("TAG", "Error saving image file: ${e.message}")
        }
    }

    // --- Các hàm QR Code (ZXing) ---

    /**
     * Encode data mã đề thành các chuỗi JSON nhỏ hơn để tạo mã QR.
     *
     * @param quiz Đề thi.
     * @return Danh sách các chuỗi JSON, hoặc null nếu không có mã đề hoặc có quá nhiều đáp án.
     */
    fun encodeQuiz(
        context: Context,
        quiz: Quiz
    ): ArrayList<String>? {
        val result = arrayListOf<String>()
        val listKeyCode = KeyCodeDB.getInstance(context).getListKeyCode(quiz.id)
        if (listKeyCode.isNullOrEmpty()) return null

        // Every key code carries one answer per question across all three parts.
        val pointAnswer = quiz.numberOfQuestionPart1 + quiz.numberOfQuestionPart2 + quiz.numberOfQuestionPart3
        val totalOpt = pointAnswer * listKeyCode.size
        // Two QR payloads are the most allowed. Above 492 answers in total, the codes are split.
        // Example: 40 questions × 15 codes = 600, so the first 7 codes go in one string and the
        // other 8 in a second.
        if (totalOpt > 492 * 2) return null
        // At 492 or fewer answers, all codes go in a single string, such as 22 questions × 20
        // codes = 440.
        val numberCodeKey = if (totalOpt > 492) listKeyCode.size / 2 else listKeyCode.size
        val splitCodeKey1 = mutableListOf<KeyCode>().apply { addAll(listKeyCode.subList(0, numberCodeKey)) }
        val splitCodeKey2 = if (listKeyCode.size > numberCodeKey) mutableListOf<KeyCode>().apply {
            addAll(
                listKeyCode.subList(numberCodeKey, listKeyCode.size)
            )
        } else mutableListOf()
        if (splitCodeKey1.isNotEmpty()) result.add(createJsonStringFromKeyCodes(context, quiz, splitCodeKey1))
        if (splitCodeKey2.isNotEmpty()) result.add(createJsonStringFromKeyCodes(context, quiz, splitCodeKey2))
        return result
    }

    /**
     * Tạo chuỗi JSON từ một danh sách mã đề.
     */
    private fun createJsonStringFromKeyCodes(
        context: Context,
        quiz: Quiz,
        keyCodes: List<KeyCode>
    ): String {
        val outerList = JSONArray()
        for (keyCode in keyCodes) {
            // Lấy key cho từng mã đề
            val innerList = JSONArray()
            innerList.put(keyCode.name)
            val listKeyCode = ScoreDB.getInstance(context).getKey(quiz.id, keyCode.keyId, 1, KeyP1::class.java)
            listKeyCode?.let {
                listKeyCode.forEachIndexed { index, keyP1 ->
                    val value = when (keyP1.answer) {
                        0 -> "A"
                        // Any part 1 value other than 0, 1 or 2 is written as "D".
                        1 -> "B"
                        2 -> "C"
                        else -> "D"
                    }
                    innerList.put(value)
                }
            }

            val listKeyCode2 = ScoreDB.getInstance(context).getKey(quiz.id, keyCode.keyId, 2, KeyP2::class.java)
            listKeyCode2?.let {
                listKeyCode2.forEachIndexed { index, keyP2 ->
                    val value = if (!keyP2.answer) "S" else "D"
                    innerList.put(value)
                }
            }

            val listKeyCode3 = ScoreDB.getInstance(context).getKey(quiz.id, keyCode.keyId, 3, KeyP3::class.java)
            listKeyCode3?.let {
                listKeyCode3.forEachIndexed { index, keyP3 ->
                    innerList.put(keyP3.answer)
                }
            }
            outerList.put(innerList)
        }

        return outerList.toString()
    }

    /**
     * Tạo các QR code Bitmap từ danh sách các chuỗi JSON.
     *
     * @param parts Danh sách các chuỗi JSON (từ hàm `encodeQuiz`).
     * @return Một List chứa các QR code Bitmap.
     */
    fun encodeAsBitmaps(
        parts: ArrayList<String>,
        width: Int = 512,
        height: Int = 512
    ): List<Bitmap> {
        // Parts that fail to encode are dropped, so the list can be shorter than parts and its
        // positions may not line up.
        val images = mutableListOf<Bitmap>()
        parts.forEachIndexed { _, str ->
            encodeSingleBitmap(str, width, height)?.let {
                images.add(it)
            }
        }
        return images
    }

    /**
     * Hàm phụ trợ để tạo một Bitmap QR code từ một chuỗi duy nhất.
     */
    private fun encodeSingleBitmap(
        str: String,
        width: Int,
        height: Int,
        errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.L
    ): Bitmap? {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to errorCorrectionLevel)
        val qrCodeWriter = QRCodeWriter()
        return try {
            val bitMatrix = qrCodeWriter.encode(str, BarcodeFormat.QR_CODE, width, height, hints)
            // Vẽ BitMatrix thành Bitmap
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            // Each pixel is copied one setPixel call at a time, so a 512×512 code takes 262,144
            // calls.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(
                        x, y,
                        // Màu đen (Color.BLACK) hoặc trắng (Color.WHITE)
                        if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                    )
                }
            }
            bmp
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decode data mã đề từ chuỗi JSON.
     * @param quiz Đề thi.
     * @param jsonString Chuỗi JSON chứa mã đề.
     * @param keyCodes Danh sách mã đề đã có (để kiểm tra trùng).
     * @return Chuỗi lỗi (String) nếu có lỗi, ngược lại là null.
     */
    fun decodeData(
        context: Context,
        quiz: Quiz,
        jsonString: String,
        keyCodes: ArrayList<KeyCode>?
    ): String? {
        try {
            // Any malformed JSON, missing index or wrong type throws and is reported as
            // R.string.qr_invalid.
            val dataJson = JSONArray(jsonString)
            for (i in 0 until dataJson.length()) {
                val row = dataJson.getJSONArray(i)

                // Android's JSONArray.getInt also parses the quoted names that
                // createJsonStringFromKeyCodes writes, dropping leading zeros. The padding below
                // restores them: "007" → 7 → "7" → "007".
                var name = row.getInt(0).toString() // Lấy mã đề
                // Bỏ đuôi .0 nếu có
                if (name.endsWith(".0")) {
                    name = name.replace(".0", "") // Xóa .0
                }
                val lengthName = name.length
                if (lengthName == 1) name = "00$name"
                if (lengthName == 2) name = "0$name"
                // A name that matches an existing code reuses its keyId, so that code's rows are
                // replaced. Otherwise, or when that keyId is null, a new random UUID starts a
                // fresh code.
                val checkKeyCode = keyCodes?.filter {
                    it.name == name
                }
                val keyCode: String
                if (!checkKeyCode.isNullOrEmpty()) keyCode = checkKeyCode[0].keyId ?: UUID.randomUUID().toString()
                else keyCode = UUID.randomUUID().toString()
                val keyP1List = arrayListOf<KeyP1>()
                val keyP2List = arrayListOf<KeyP2>()
                val keyP3List = arrayListOf<KeyP3>()

                // Part 1: A/B/C/D
                // Start from index 1, as 0 is the name
                for (j in 1..quiz.numberOfQuestionPart1) {
                    val answerRaw = row.getString(j)
                    val answerValue = when (answerRaw.trim()) {
                        "A" -> 0
                        "B" -> 1
                        "C" -> 2
                        "D" -> 3
                        else -> -1
                    }
                    if (answerValue == -1) {
                        return "Phần 1 đáp án có ký tự không đúng"
                    }
                    keyP1List.add(KeyP1(answerValue, j - 1))
                }

                // Part 2: True/False
                val startIndexP2 = 1 + quiz.numberOfQuestionPart1
                // Example: 12 part 1 and 4 part 2 questions give indices 13..16. With zero part 2
                // questions the range is empty and the loop is skipped.
                val endIndexP2 = startIndexP2 + quiz.numberOfQuestionPart2 - 1
                for (j in startIndexP2..endIndexP2) {
                    val answerRaw = row.getString(j)
                    if (answerRaw.trim() != "S" && answerRaw.trim() != "D" && answerRaw.trim() != "Đ") {
                        return "Phần 2 đáp án có ký tự không đúng"
                    }
                    // "D" and "Đ" both store true, and only "S" stores false.
                    keyP2List.add(KeyP2(answerRaw.trim() != "S", j - startIndexP2))
                }

                // Part 3: Short Answer
                val startIndexP3 = 1 + quiz.numberOfQuestionPart1 + quiz.numberOfQuestionPart2
                // Continuing the example, 6 part 3 questions read indices 17..22.
                val endIndexP3 = startIndexP3 + quiz.numberOfQuestionPart3 - 1
                for (j in startIndexP3..endIndexP3) {
                    var answerRaw = row.getString(j)

                    // Số nguyên dạng "x.0"/"x,0" thì bỏ phần ".0", sau đó đổi dấu phẩy thành dấu chấm
                    var keyPart3: String = answerRaw
                    if (Regex("^-?\\d+[.,]0$").matches(keyPart3)) {
                        keyPart3 = keyPart3.replaceFirst(Regex("[.,]0$"), "")
                    }
                    keyPart3 = keyPart3.replace(',', '.')
                    if (keyPart3 != null) {
                        // The length is checked after normalisation. "12,0" becomes "12" and
                        // passes, while "-12.5" has five characters and is rejected.
                        if (keyPart3.length > 4) return "Phần 3 của mã đề $name có đáp án dài hơn 4 ký tự"
                        keyP3List.add(KeyP3(keyPart3, j - startIndexP3))
                    }
                }
                // Padding only lengthens names of one or two digits, so a code of four or more
                // digits fails here. The check runs before anything is saved for this row.
                if (name.length != 3) return "Mã đề dài hơn 4 ký tự"
                // An error return on a later row leaves the codes already written by earlier rows
                // in the databases.
                KeyCodeDB.getInstance(context).save(quiz.id, keyCode, name)
                // ScoreDB.save always inserts and getKey reads the first row, so an existing
                // code's old rows go first.
                ScoreDB.getInstance(context).deleteQuiz(quiz.id, keyCode)
                // The trailing numbers 1, 2 and 3 are the same part numbers that
                // createJsonStringFromKeyCodes passes to getKey.
                if (keyP1List.isNotEmpty())
                    ScoreDB.getInstance(context).save(
                        quiz.id, keyCode, null, null, keyP1List, "0", "", 1
                    )
                if (keyP2List.isNotEmpty())
                    ScoreDB.getInstance(context).save(
                        quiz.id, keyCode, null, null, keyP2List, "0", "", 2
                    )
                if (keyP3List.isNotEmpty())
                    ScoreDB.getInstance(context).save(
                        quiz.id, keyCode, null, null, keyP3List, "0", "", 3
                    )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return context.getString(R.string.qr_invalid)
        }
        // null means every row in the payload was stored.
        return null
    }

    /**
     * Splits on every "=" and parses only the text between the first and second one. "x=2.5" gives
     * 2.5 and "a=1=2" gives 1.0, while input without "=" or with non-numeric text gives null.
     */
    fun extractNumberAfterEqual(expression: String): Double? {
        val parts = expression.split("=")
        // lấy phần ngay sau dấu "=" (index 1)
        val num = parts.getOrNull(1)
        // chuyển sang Double nếu có
        return num?.toDoubleOrNull()
    }
}
