package com.example.chamtn2025cs.utils

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect

class SeparateSubImage {
    // Mã Đề
    // Ảnh gốc 1185x1679, crop 90x380
    val quizCodeOffsetTopOriginal = 120 // crop:120-500
    val quizCodeOffsetRightOriginal = 40
    val quizCodecCropWidthOriginal = 90
    val quizCodeCropHeightOriginal = 380


    // Mã sv
    val studentCodeOffsetTopOriginal= 120 // crop:120-500
    /**
     * Gap from the right edge. At base width, the left edge is 1185 - 159 - 158 = 868, just left
     * of the quiz code box that starts at 1055.
     */
    val studentCodeOffsetRightOriginal = 159
    val studentCodecCropWidthOriginal = 158
    val studentCodeCropHeightOriginal = 380

    // Part-1 1_10
    // Ảnh gốc: Top - Bottom: 538 - 897, Left - Right: 22 - 294
    val partOne_1_10_OffsetTopOriginal = 538
    val partOne_1_10_OffsetLeftOriginal = 22
    val partOne_1_10_CropWidthOriginal = 272
    val partOne_1_10_CropHeightOriginal = 359

    // Part-1 11_20
    // Ảnh gốc: Top - Bottom: 538 - 897, Left - Right: 305 - 577
    val partOne_11_20_OffsetTopOriginal = 538
    val partOne_11_20_OffsetLeftOriginal =305
    val partOne_11_20_CropWidthOriginal = 272
    val partOne_11_20_CropHeightOriginal = 359

    // Part-1 21_30
    // Ảnh gốc: Top - Bottom: 538 - 897, Left - Right: 589 - 861
    val partOne_21_30_OffsetTopOriginal = 538
    /**
     * This is a gap from the right edge. At base width, the left edge is 1185 - 324 - 272 = 589,
     * matching the note above.
     */
    val partOne_21_30_OffsetRightOriginal = 324
    val partOne_21_30_CropWidthOriginal = 272
    val partOne_21_30_CropHeightOriginal = 359

    // Part-1 31_40
    // Ảnh gốc: Top - Bottom: 538 - 897, Left - Right: 872 - 1144
    val partOne_31_40_OffsetTopOriginal = 538
    /**
     * At base width, the left edge is 1185 - 41 - 272 = 872.
     */
    val partOne_31_40_OffsetRightOriginal = 41
    val partOne_31_40_CropWidthOriginal = 272
    val partOne_31_40_CropHeightOriginal = 359

    // Part-2 1_2
    // Ảnh gốc: Top - Bottom: 926 -1142, Left - Right: 32 - 288
    val partTwo_1_OffsetTopOriginal = 926
    val partTwo_1_OffsetLeftOriginal = 32
    val partTwo_1_CropWidthOriginal = 256
    val partTwo_1_CropHeightOriginal = 216

    // Part-2 3_4
    // Ảnh gốc: Top - Bottom: 926 -1142, Left - Right: 312 - 568
    val partTwo_3_OffsetTopOriginal = 926
    val partTwo_3_OffsetLeftOriginal = 312
    val partTwo_3_CropWidthOriginal = 256
    val partTwo_3_CropHeightOriginal = 216

    // Part-2 5_6
    // Ảnh gốc: Top - Bottom: 926 -1142, Left - Right: 597 - 853
    val partTwo_5_OffsetTopOriginal = 926
    /**
     * At base width, the left edge is 1185 - 332 - 256 = 597.
     */
    val partTwo_5_OffsetRightOriginal = 332
    val partTwo_5_CropWidthOriginal = 256
    val partTwo_5_CropHeightOriginal = 216

    // Part-2 7_8
    // Ảnh gốc: Top - Bottom: 926 -1142, Left - Right: 880 - 1136
    val partTwo_7_OffsetTopOriginal = 926
    /**
     * At base width, the left edge is 1185 - 49 - 256 = 880.
     */
    val partTwo_7_OffsetRightOriginal = 49
    val partTwo_7_CropWidthOriginal = 256
    val partTwo_7_CropHeightOriginal = 216

    // Part-3 1
    // Top - Bot: 1261-1633, x: Left - Right : 24-234
    val partThree_1_OffsetBottomOriginal = 46
    val partThree_1_OffsetLeftOriginal = 24
    val partThree_1_CropWidthOriginal = 210
    val partThree_1_CropHeightOriginal = 372

    // Part-3 2
    // Top - Bot: 1261-1633, x: Left - Right : 205-415
    val partThree_2_OffsetBottomOriginal = 46
    val partThree_2_OffsetLeftOriginal = 205
    val partThree_2_CropWidthOriginal = 210
    val partThree_2_CropHeightOriginal = 372


    // Part-3 3
    // Top - Bot: 1261-1633, x: Left - Right : 385-595
    val partThree_3_OffsetBottomOriginal = 46
    val partThree_3_OffsetLeftOriginal = 385
    val partThree_3_CropWidthOriginal = 210
    val partThree_3_CropHeightOriginal = 372

    // Part-3 4
    // Top - Bot: 1261-1633, x: Left - Right : 566-778
    val partThree_4_OffsetBottomOriginal = 46
    /**
     * The last three Part-3 boxes are 212 wide instead of 210 and are measured from the right
     * edge.
     */
    val partThree_4_OffsetRightOriginal = 407
    val partThree_4_CropWidthOriginal = 212
    val partThree_4_CropHeightOriginal = 372

    // Part-3 5
    // Top - Bot: 1261-1633, x: Left - Right : 748-960
    val partThree_5_OffsetBottomOriginal = 46
    val partThree_5_OffsetRightOriginal = 225
    val partThree_5_CropWidthOriginal = 212
    val partThree_5_CropHeightOriginal = 372

    // Part-3 6
    // Top - Bot: 1261-1633, x: Left - Right : 928-1140
    val partThree_6_OffsetBottomOriginal = 46
    val partThree_6_OffsetRightOriginal = 45
    val partThree_6_CropWidthOriginal = 212
    val partThree_6_CropHeightOriginal = 372
    /**
     * Crop 1 vùng từ ảnh gốc bài thi trả về 1 ảnh con kèm theo offset Point của nó để crop tiếp
     */
    fun cropSpecifiedAreaTopLeft(image: Mat,
                                 offsetTopOriginal: Int,
                                 offsetLeftOriginal: Int,
                                 cropWidthOriginal: Int,
                                 cropHeightOriginal: Int): CroppedImageResult {
        val baseWidth = 1185.0
        val baseHeight = 1679.0

        // Calculate scale factors for A4 image
        val scaleX = image.width().toDouble() / baseWidth
        val scaleY = image.height().toDouble() / baseHeight

        // Calculate scaled offsets and size for A4 image
        val offsetTop = (offsetTopOriginal * scaleY).toInt() // Dọc (offsetTop) scale theo chiều cao
        val offsetLeft = (offsetLeftOriginal * scaleX).toInt() // Ngang (offsetLeft) scale theo chiều rộng
        val cropWidth = (cropWidthOriginal * scaleX).toInt() // Chiều rộng (cropWidth) scale theo chiều rộng
        val cropHeight = (cropHeightOriginal * scaleY).toInt() // Chiều cao (cropHeight) scale theo chiều cao

        // Crop ảnh
        val region = Rect(offsetLeft, offsetTop, cropWidth, cropHeight)
        // This Mat is a region view that shares pixel data with the source image, so writing into
        // the crop also changes the page. OpenCV rejects a region that falls outside the image, so
        // the page must roughly keep the 1185x1679 proportions.
        val croppedImage = Mat(image, region)

        // The offset is the crop's top-left corner in page pixels. Adding it to coordinates found
        // inside the crop maps them back onto the full image.
        val offsetCropped = Point(offsetLeft.toDouble(), offsetTop.toDouble())
        return CroppedImageResult(croppedImage, offsetCropped)
    }

    /**
     * Crop 1 vùng từ phía trên cạnh phải của ảnh gốc bài thi trả về 1 ảnh con kèm theo offset Point của nó để crop tiếp
     */
    private fun cropSpecifiedAreaTopRight(image: Mat,
                                          offsetTopOriginal: Int,
                                          offsetRightOriginal: Int,
                                          cropWidthOriginal: Int,
                                          cropHeightOriginal: Int): CroppedImageResult {
        val baseWidth = 1185.0
        val baseHeight = 1679.0

        // Calculate scale factors for A4 image
        val scaleX = image.width().toDouble() / baseWidth
        val scaleY = image.height().toDouble() / baseHeight

        // Calculate scaled offsets and size for A4 image
        val offsetTop = (offsetTopOriginal * scaleY).toInt()
        val cropWidth = (cropWidthOriginal * scaleX).toInt()
        val offsetRight = (offsetRightOriginal * scaleX).toInt()
        // Measuring from the right edge keeps this box anchored to that edge even when rounding
        // shifts the scaled width. At base size, quiz code gives 1185 - 40 - 90 = 1055 as its left
        // edge.
        val offsetLeft = image.width() - offsetRight - cropWidth
        val cropHeight = (cropHeightOriginal * scaleY).toInt()

        // Crop image
        val rect = Rect(offsetLeft, offsetTop, cropWidth, cropHeight)
        val croppedImage = Mat(image, rect)

        val offsetCropped = Point(offsetLeft.toDouble(), offsetTop.toDouble())
        return CroppedImageResult(croppedImage, offsetCropped)
    }

    /**
     * Crop 1 vùng từ phía dưới cạnh trái của ảnh gốc bài thi trả về 1 ảnh con kèm theo offset Point của nó để crop tiếp
     */

    private fun cropSpecifiedAreaLeftBottom(image: Mat,
                                            offsetBottomOriginal: Int,
                                            offsetLeftOriginal: Int,
                                            cropWidthOriginalBottom: Int,
                                            cropHeightOriginalBottom: Int): CroppedImageResult {
        val baseWidth = 1185.0
        val baseHeight = 1679.0

        // Calculate scale factors for A4 image
        val scaleX = image.width().toDouble() / baseWidth
        val scaleY = image.height().toDouble() / baseHeight

        // Calculate scaled offsets and size for A4 image
        val offsetLeft = (offsetLeftOriginal * scaleX).toInt()
        val cropWidth = (cropWidthOriginalBottom * scaleX).toInt()
        val cropHeight = (cropHeightOriginalBottom * scaleY).toInt()
        val offsetBottom = (offsetBottomOriginal * scaleY).toInt()
        // Anchored to the bottom edge, so the top is derived. At base size, 1679 - 372 - 46 =
        // 1261, the top shown for every Part-3 box.
        val offsetTop = image.height() - cropHeight - offsetBottom

        // Crop image
        val rect = Rect(offsetLeft, offsetTop, cropWidth, cropHeight)
        val croppedImage = Mat(image, rect)

        val offsetCropped = Point(offsetLeft.toDouble(), offsetTop.toDouble())
        return CroppedImageResult(croppedImage, offsetCropped)
    }


    /**
     * Crop 1 vùng từ phía dưới bên phải của ảnh gốc bài thi trả về 1 ảnh con kèm theo offset Point của nó để crop tiếp
     */
    private fun cropSpecifiedAreaRightBottom(image: Mat,
                                             offsetBottomOriginal: Int,
                                             offsetRightOriginal: Int,
                                             cropWidthOriginalBottom: Int,
                                             cropHeightOriginalBottom: Int): CroppedImageResult {
        val baseWidth = 1185.0
        val baseHeight = 1679.0

        // Calculate scale factors for A4 image
        val scaleX = image.width().toDouble() / baseWidth
        val scaleY = image.height().toDouble() / baseHeight

        // Calculate scaled offsets and size for A4 image
        val cropWidth = (cropWidthOriginalBottom * scaleX).toInt()
        val offsetRight = (offsetRightOriginal * scaleX).toInt()
        // At base size, Part-3 4 gives 1185 - 407 - 212 = 566, Part-3 5 gives 748 and Part-3 6
        // gives 928, matching the left edges in their notes.
        val offsetLeft = image.width() - cropWidth - offsetRight
        val cropHeight = (cropHeightOriginalBottom * scaleY).toInt()
        val offsetBottom = (offsetBottomOriginal * scaleY).toInt()
        // The same bottom anchoring as the left-bottom crop, so all six Part-3 boxes share one top
        // row for a given image height.
        val offsetTop = image.height() - cropHeight - offsetBottom

        // Crop image
        val rect = Rect(offsetLeft, offsetTop, cropWidth, cropHeight)
        val croppedImage = Mat(image, rect)

        val offsetCropped = Point(offsetLeft.toDouble(), offsetTop.toDouble())
        return CroppedImageResult(croppedImage, offsetCropped)
    }

    /**
     * Crop từng vùng từ ảnh đã crop được:
     */

    fun cropQuizCodeImage(image: Mat): CroppedImageResult {
        // The quiz code column sits at the top right, so it uses the right-anchored crop.
        return cropSpecifiedAreaTopRight(image, quizCodeOffsetTopOriginal, quizCodeOffsetRightOriginal,quizCodecCropWidthOriginal, quizCodeCropHeightOriginal,)
    }

    fun cropStudentCodeImage(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopRight(image, studentCodeOffsetTopOriginal, studentCodeOffsetRightOriginal, studentCodecCropWidthOriginal, studentCodeCropHeightOriginal)
    }

    fun cropPartOne_1_10Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopLeft(image, partOne_1_10_OffsetTopOriginal, partOne_1_10_OffsetLeftOriginal, partOne_1_10_CropWidthOriginal, partOne_1_10_CropHeightOriginal)
    }

    fun cropPartOne_11_20Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopLeft(image, partOne_11_20_OffsetTopOriginal, partOne_11_20_OffsetLeftOriginal, partOne_11_20_CropWidthOriginal, partOne_11_20_CropHeightOriginal)
    }

    fun cropPartOne_21_30Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopRight(image, partOne_21_30_OffsetTopOriginal, partOne_21_30_OffsetRightOriginal, partOne_21_30_CropWidthOriginal, partOne_21_30_CropHeightOriginal)
    }

    fun cropPartOne_31_40Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopRight(image, partOne_31_40_OffsetTopOriginal, partOne_31_40_OffsetRightOriginal, partOne_31_40_CropWidthOriginal, partOne_31_40_CropHeightOriginal)
    }

    fun cropPartTwo_1_2Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopLeft(image, partTwo_1_OffsetTopOriginal, partTwo_1_OffsetLeftOriginal, partTwo_1_CropWidthOriginal, partTwo_1_CropHeightOriginal)
    }

    fun cropPartTwo_3_4Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaTopLeft(image, partTwo_3_OffsetTopOriginal, partTwo_3_OffsetLeftOriginal, partTwo_3_CropWidthOriginal, partTwo_3_CropHeightOriginal)
    }

    fun cropPartTwo_5_6Image(image: Mat): CroppedImageResult {
        return cropSpecifiedAreaTopRight(image, partTwo_5_OffsetTopOriginal, partTwo_5_OffsetRightOriginal, partTwo_5_CropWidthOriginal, partTwo_5_CropHeightOriginal)
    }

    fun cropPartTwo_7_8Image(image: Mat): CroppedImageResult {
        return cropSpecifiedAreaTopRight(image, partTwo_7_OffsetTopOriginal, partTwo_7_OffsetRightOriginal, partTwo_7_CropWidthOriginal, partTwo_7_CropHeightOriginal)
    }

    fun cropPartThree_1Image(image: Mat): CroppedImageResult{
        // Part-3 boxes sit near the page bottom, so they are anchored to the bottom edge.
        return cropSpecifiedAreaLeftBottom(image, partThree_1_OffsetBottomOriginal, partThree_1_OffsetLeftOriginal, partThree_1_CropWidthOriginal, partThree_1_CropHeightOriginal)
    }

    fun cropPartThree_2Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaLeftBottom(image, partThree_2_OffsetBottomOriginal, partThree_2_OffsetLeftOriginal, partThree_2_CropWidthOriginal, partThree_2_CropHeightOriginal)
    }

    fun cropPartThree_3Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaLeftBottom(image, partThree_3_OffsetBottomOriginal, partThree_3_OffsetLeftOriginal, partThree_3_CropWidthOriginal, partThree_3_CropHeightOriginal)
    }

    fun cropPartThree_4Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaRightBottom(image, partThree_4_OffsetBottomOriginal, partThree_4_OffsetRightOriginal, partThree_4_CropWidthOriginal, partThree_4_CropHeightOriginal)
    }

    fun cropPartThree_5Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaRightBottom(image, partThree_5_OffsetBottomOriginal, partThree_5_OffsetRightOriginal, partThree_5_CropWidthOriginal, partThree_5_CropHeightOriginal)
    }

    fun cropPartThree_6Image(image: Mat): CroppedImageResult{
        return cropSpecifiedAreaRightBottom(image, partThree_6_OffsetBottomOriginal, partThree_6_OffsetRightOriginal, partThree_6_CropWidthOriginal, partThree_6_CropHeightOriginal)
    }

}
