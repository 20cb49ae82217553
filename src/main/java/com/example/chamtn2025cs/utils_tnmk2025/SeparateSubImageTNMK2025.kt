package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageTNMK2025 {
    val gradeUtils2025 = GradeUtilsTNMK2025

    // Ảnh mã đề
    fun cropQuizCodeImage2025(
        image: Mat,
        point6: AnchorPoint,
        point2: AnchorPoint,
        point13: AnchorPoint,
        point7: AnchorPoint,
    ): PerspectiveTransformResult{
        // Top-left takes its x from point6 but its y from point2, and bottom-right takes its x
        // from point13 with its y from point7. The top edge therefore lies on point2.y and the
        // bottom edge on point7.y, and both stay horizontal even when the anchors are slightly
        // tilted.
        val pointTopLeft = Point(point6.x, point2.y) // topLeft
        val pointTopRight = Point(point2.x, point2.y) // topRight
        val pointBottomRight = Point(point13.x, point7.y) // bottomRight
        val pointBottomLeft = Point(point7.x, point7.y) // bottomLeft

        val quizCodeDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return quizCodeDetect
    }

    // Mã sinh viên
    fun cropStudentCodeImage2025(
        image: Mat,
        point5: AnchorPoint,
        point6: AnchorPoint,
        point7: AnchorPoint,
        point12: AnchorPoint,
    ) : PerspectiveTransformResult{
        // Both top corners use point5.y and both bottom corners use point7.y, so the top and
        // bottom edges are horizontal. The left side runs from point5 down to point12's x, and the
        // right side from point6's x down to point7.
        val pointTopLeft = Point(point5.x, point5.y) // topLeft
        val pointTopRight = Point(point6.x, point5.y) // topRight
        val pointBottomRight = Point(point7.x, point7.y) // bottomRight
        val pointBottomLeft = Point(point12.x, point7.y) // bottomLeft

        val studentCodeDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return studentCodeDetect
    }

    // ảnh câu 1-10
    fun cropPartOne_1_10Image(
        image: Mat,
        point8: AnchorPoint,
        point9: AnchorPoint,
        point14: AnchorPoint,
    ) : PerspectiveTransformResult {
        // The left edge sits a fixed fraction of the way from point8.x to point9.x, so the band
        // next to point8 is excluded. For example, point8.x = 100 and point9.x = 600 give x = 100
        // + 500 * 0.11332 ≈ 156.7.
        val rateX = 0.11332102851323829
        val x = point8.x + 
            ((point9.x - point8.x) * rateX)

        // The top is moved down the same way between point8.y and point14.y: point8.y = 200 and
        // point14.y = 1000 give y = 200 + 800 * 0.15725 ≈ 325.8. Only the top-left corner uses
        // this y, while the top-right stays at point9, so the top edge can slope.
        val rateY =0.15724815724815724
        val y = point8.y + 
            ((point14.y - point8.y) * rateY)

        val pointTopLeft = Point(x, y)
        val pointTopRight = Point(point9.x, point9.y)
        val pointBottomRight = Point(point14.x, point14.y)
        // Bottom-left shares its x with top-left, which makes the left edge vertical, and shares
        // point14.y with bottom-right.
        val pointBottomLeft = Point(x, point14.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }

    // ảnh câu 11-20
    fun cropPartOne_11_20Image(
        image: Mat,
        point9: AnchorPoint,
        point10: AnchorPoint,
        point15: AnchorPoint,
        point14: AnchorPoint,
    ) : PerspectiveTransformResult {
        // All four corners come straight from the anchors. point9 and point14 are also the
        // right-hand corners of the questions 1-10 region, so the two regions share that edge.
        val pointTopLeft = Point(point9.x, point9.y)
        val pointTopRight = Point(point10.x, point10.y)
        val pointBottomRight = Point(point15.x, point15.y)
        val pointBottomLeft = Point(point14.x, point14.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }

    // ảnh câu 21-30
    fun cropPartOne_21_30Image(
        image: Mat,
        point10: AnchorPoint,
        point11: AnchorPoint,
        point16: AnchorPoint,
        point15: AnchorPoint,
    ) : PerspectiveTransformResult {
        // point10 and point15 repeat the right edge of the 11-20 region, and point11 and point16
        // reappear as the left corners of the 31-40 region.
        val pointTopLeft = Point(point10.x, point10.y)
        val pointTopRight = Point(point11.x, point11.y)
        val pointBottomRight = Point(point16.x, point16.y)
        val pointBottomLeft = Point(point15.x, point15.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }

    // ảnh câu 31-40
    fun cropPartOne_31_40Image(
        image: Mat,
        point11: AnchorPoint,
        point13: AnchorPoint,
        point16: AnchorPoint
    ): PerspectiveTransformResult{
        // This mirrors the 1-10 cut on the right side: x lies 88.88% of the way from point11.x to
        // point13.x. For example, 1000 + (1500 - 1000) * 0.8888 ≈ 1444.4.
        val rateX = 0.8888002807107085
        val x = point11.x +
            ((point13.x - point11.x) * rateX)
        // This y is measured from point13.y toward point16.y rather than from point11, and only
        // the top-right corner uses it. Top-left stays at point11, so the top edge may slope.
        val rateY = 0.19773548542519873
        val y = point13.y +
            ((point16.y - point13.y) * rateY)

        val pointTopLeft = Point(point11.x, point11.y)
        val pointTopRight = Point(x, y)
        // Both right corners share the same x, giving a vertical right edge that ends at
        // point16.y.
        val pointBottomRight = Point(x, point16.y)
        val pointBottomLeft = Point(point16.x, point16.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần II câu 1-2
    fun cropPartTwo_1_2Image(
        image: Mat,
        point8: AnchorPoint,
        point17: AnchorPoint,
        point20: AnchorPoint
    ): PerspectiveTransformResult{
        // This uses the same fraction as the questions 1-10 cut, but taken between point8.x and
        // point17.x. For example, point8.x = 100 and point17.x = 700 give x ≈ 100 + 600 * 0.11332
        // ≈ 168.0.
        val rateX = 0.11332102851323829
        val x =
                point8.x + ((point17.x - point8.x) * rateX)

        // The left corners take their y from point17 and point20, so the top and bottom edges are
        // horizontal from the interpolated x out to those anchors.
        val pointTopLeft = Point(x, point17.y)
        val pointTopRight = Point(point17.x, point17.y)
        val pointBottomRight = Point(point20.x, point20.y)
        val pointBottomLeft = Point(x, point20.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần II câu 3-4
    fun cropPartTwo_3_4Image(
        image: Mat,
        point17: AnchorPoint,
        point18: AnchorPoint,
        point21: AnchorPoint,
        point20: AnchorPoint,
    ): PerspectiveTransformResult {
        // All four corners come from anchors. point17 and point20 also close the questions 1-2
        // region, and point18 and point21 open the questions 5-6 region.
        val pointTopLeft = Point(point17.x, point17.y)
        val pointTopRight = Point(point18.x, point18.y)
        val pointBottomRight = Point(point21.x, point21.y)
        val pointBottomLeft = Point(point20.x, point20.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }
    // ảnh phần II câu 5-6
    fun cropPartTwo_5_6Image(
        image: Mat,
        point18: AnchorPoint,
        point19: AnchorPoint,
        point22: AnchorPoint,
        point21: AnchorPoint,
    ): PerspectiveTransformResult {
        // point19 and point22 here become the left corners of the questions 7-8 region.
        val pointTopLeft = Point(point18.x, point18.y)
        val pointTopRight = Point(point19.x, point19.y)
        val pointBottomRight = Point(point22.x, point22.y)
        val pointBottomLeft = Point(point21.x, point21.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }
    // ảnh phần II câu 7-8
    fun cropPartTwo_7_8Image(
        image: Mat,
        point19: AnchorPoint,
        point13: AnchorPoint,
        point22: AnchorPoint,
    ): PerspectiveTransformResult{
        // x is placed 88.88% of the way from point19.x toward point13.x. Unlike the questions
        // 31-40 cut, the top-right keeps point19.y, so the top edge is horizontal.
        val rateX = 0.8888002807107085
        val x =
            point19.x + ((point13.x - point19.x) * rateX)

        val pointTopLeft = Point(point19.x, point19.y)
        val pointTopRight = Point(x, point19.y)
        val pointBottomRight = Point(x, point22.y)
        val pointBottomLeft = Point(point22.x, point22.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 1
    fun cropPartThree_1Image(
        image: Mat,
        point23: AnchorPoint,
        point27: AnchorPoint,
        point4: AnchorPoint,
    ):  PerspectiveTransformResult {

        // The span runs from point4.x to point23.x, and the left edge sits at about 24.3% of it.
        // For example, point4.x = 50 and point23.x = 450 give x = 50 + 400 * 0.24308 ≈ 147.2. Top
        // and bottom use point23.y and point27.y.
        val rateX = 0.24308149405772497
        val x =
            point4.x + ((point23.x - point4.x) * rateX)

        val pointTopLeft = Point(x, point23.y)
        val pointTopRight = Point(point23.x, point23.y)
        val pointBottomRight = Point(point27.x, point27.y)
        val pointBottomLeft = Point(x, point27.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 2
    fun cropPartThree_2Image(
        image: Mat,
        point23: AnchorPoint,
        point24: AnchorPoint,
        point28: AnchorPoint,
        point27: AnchorPoint,
    ):   PerspectiveTransformResult {
        // All four corners come from anchors. point23 and point27 are shared with question 1, and
        // point24 and point28 with question 3.
        val pointTopLeft = Point(point23.x, point23.y)
        val pointTopRight = Point(point24.x, point24.y)
        val pointBottomRight = Point(point28.x, point28.y)
        val pointBottomLeft = Point(point27.x, point27.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 3
    fun cropPartThree_3Image(
        image: Mat,
        point24: AnchorPoint,
        point21: AnchorPoint,
        point29: AnchorPoint,
        point28: AnchorPoint,
    ):  PerspectiveTransformResult {

        // Top-right takes its x from point21, the anchor also used by the Part II crops, but its y
        // from point24, so the top edge is horizontal at point24.y.
        val pointTopLeft = Point(point24.x, point24.y)
        val pointTopRight = Point(point21.x, point24.y)
        val pointBottomRight = Point(point29.x, point29.y)
        val pointBottomLeft = Point(point28.x, point28.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 4
    fun cropPartThree_4Image(
        image: Mat,
        point21: AnchorPoint,
        point25: AnchorPoint,
        point30: AnchorPoint,
        point29: AnchorPoint,
    ): PerspectiveTransformResult {

        // Top-left mixes point21.x with point25.y, so this region starts at the same x where the
        // question 3 region's top-right ends, but at the height of point25.
        val pointTopLeft = Point(point21.x, point25.y)
        val pointTopRight = Point(point25.x, point25.y)
        val pointBottomRight = Point(point30.x, point30.y)
        val pointBottomLeft = Point(point29.x, point29.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 5
    fun cropPartThree_5Image(
        image: Mat,
        point25: AnchorPoint,
        point26: AnchorPoint,
        point31: AnchorPoint,
        point30: AnchorPoint,
    ): PerspectiveTransformResult {

        // All four corners come from anchors. point26 and point31 are reused as the left corners
        // of question 6.
        val pointTopLeft = Point(point25.x, point25.y)
        val pointTopRight = Point(point26.x, point26.y)
        val pointBottomRight = Point(point31.x, point31.y)
        val pointBottomLeft = Point(point30.x, point30.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )

        return partOneDetect
    }

    // ảnh phần III câu 6
    fun cropPartThree_6Image(
        image: Mat,
        point26: AnchorPoint,
        point3: AnchorPoint,
        point31: AnchorPoint,
    ): PerspectiveTransformResult {
        // The right edge sits about 75.5% of the way from point26.x to point3.x. For example, 2000
        // + (2400 - 2000) * 0.75477 ≈ 2301.9. Both right corners share this x, with the y of
        // point26 and point31.
        val rateX = 0.7547720827866424
        val x =
            point26.x + ((point3.x - point26.x) * rateX)

        val pointTopLeft = Point(point26.x, point26.y)
        val pointTopRight = Point(x, point26.y)
        val pointBottomRight = Point(x, point31.y)
        val pointBottomLeft = Point(point31.x, point31.y)

        val partOneDetect = PerspectiveTransformPaperTNMK2025().getPerspectiveTransformPaper(
            image, pointTopLeft, pointTopRight, pointBottomRight, pointBottomLeft
        )
        return partOneDetect
    }
}
