/*
 * Cuts an answer-sheet image into regions, each bounded by four corners taken from numbered anchor
 * points. Every method follows the same path. It copies the x and y of its anchors into OpenCV
 * Points ordered top-left, top-right, bottom-right, bottom-left. It then creates a new
 * PerspectiveTransformPaperAzota2025 and returns what getPerspectiveTransformPaper gives for the
 * input Mat and those corners. Neighbouring regions reuse the same anchors, so one region's right
 * edge is the next region's left edge. The four methods that take only two anchors use the image's
 * right border as their right edge. No method writes to the class's state, so the methods may be
 * called in any order.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Anchors fall into groups by the regions they bound. Anchors 1 to 4 bound the student-code and
 * quiz-code areas. Anchors 5 to 8 are the top corners of part one and 9 to 12 its bottom corners.
 * Part two uses 13 to 20 on top and 21 to 28 below. Part three uses 29 to 34 on top and 35 to 40
 * below.
 */
class SeparateSubImageAzota2025 {
    val gradeUtils2025 = GradeUtilsAzota2025

    /**
     * Bounds the area to the right of the point2–point4 edge. For a 1000-pixel-wide image with
     * point2 at (600,120) and point4 at (605,300), the corners are (600,120), (1000,120),
     * (1000,300) and (605,300). The left edge can lean while the right edge stays vertical, so the
     * shape need not be a rectangle.
     */
    fun cropQuizCodeImage2025(
        image: Mat,
        point2: AnchorPoint,
        point4: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftOfQuizCodeImage =
            Point(point2.x, point2.y)
        val topRightOfQuizCodeImage =
            Point(image.width().toDouble(),point2.y)
        // The bottom-right corner takes point4's y, so the region's height on the right side
        // equals point4.y minus point2.y.
        val bottomRightOfQuizCodeImage =
            Point(image.width().toDouble(),point4.y)
        val bottomLeftOfQuizCodeImage =
            Point(point4.x, point4.y)

        // A new transformer is built for each call, so no transform result or setting carries from
        // one crop to the next.
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftOfQuizCodeImage,
            topRightOfQuizCodeImage,
            bottomRightOfQuizCodeImage,
            bottomLeftOfQuizCodeImage
        )
    }

    /**
     * The parameters come in corner order (point1, point2, point4, point3), not numeric order.
     * Swapping point3 and point4 would cross the quadrilateral's edges. This area shares its right
     * edge, point2 to point4, with the left edge of the quiz-code area.
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point1: AnchorPoint,
        point2: AnchorPoint,
        point4: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftOfStudentCodeImage =
            Point(point1.x, point1.y)
        val topRightOfStudentCodeImage =
            Point(point2.x, point2.y)
        val bottomRightOfStudentCodeImage =
            Point(point4.x, point4.y)
        val bottomLeftOfStudentCodeImage =
            Point(point3.x, point3.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftOfStudentCodeImage,
            topRightOfStudentCodeImage,
            bottomRightOfStudentCodeImage,
            bottomLeftOfStudentCodeImage
        )
    }

    /**
     * The first of the four part-one cells. Its top corners come from anchors 5 and 6 and its
     * bottom corners from 10 and 9. Its right edge, 6 to 10, is reused as the left edge of the
     * 11–20 cell.
     */
    fun cropPartOne_1_10Image(
        image: Mat,
        point5: AnchorPoint,
        point6: AnchorPoint,
        point10: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftPartOne_1_10 =
            Point(point5.x, point5.y)
        val topRightPartOne_1_10 =
            Point(point6.x, point6.y)
        val bottomRightPartOne_1_10 =
            Point(point10.x, point10.y)
        val bottomLeftPartOne_1_10 =
            Point(point9.x, point9.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartOne_1_10,
            topRightPartOne_1_10,
            bottomRightPartOne_1_10,
            bottomLeftPartOne_1_10
        )
    }

    /**
     * Starts at the 6–10 edge where the 1–10 cell ends and runs to the 7–11 edge. Any error in
     * anchor 6 or 10 therefore shifts both cells.
     */
    fun cropPartOne_11_20Image(
        image: Mat,
        point6: AnchorPoint,
        point7: AnchorPoint,
        point11: AnchorPoint,
        point10: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftPartOne_11_20 =
            Point(point6.x, point6.y)
        val topRightPartOne_11_20 =
            Point(point7.x, point7.y)

        val bottomRightPartOne_11_20 =
            Point(point11.x, point11.y)
        val bottomLeftPartOne_11_20 =
            Point(point10.x, point10.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartOne_11_20,
            topRightPartOne_11_20,
            bottomRightPartOne_11_20,
            bottomLeftPartOne_11_20
        )
    }

    /**
     * Spans the 7–11 edge to the 8–12 edge. The same 8–12 edge is the left side of the 31–40 cell.
     */
    fun cropPartOne_21_30Image(
        image: Mat,
        point7: AnchorPoint,
        point8: AnchorPoint,
        point12: AnchorPoint,
        point11: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartOne_21_30 =
            Point(point7.x, point7.y)
        val topRightPartOne_21_30 =
            Point(point8.x, point8.y)
        val bottomRightPartOne_21_30 =
            Point(point12.x, point12.y)
        val bottomLeftPartOne_21_30 =
            Point(point11.x, point11.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartOne_21_30,
            topRightPartOne_21_30,
            bottomRightPartOne_21_30,
            bottomLeftPartOne_21_30
        )
    }

    /**
     * The last part-one cell has no right-hand anchors. Its right corners sit at x = image width,
     * at the same heights as anchors 8 and 12. For a width of 1200, with point8 at (900,400) and
     * point12 at (902,800), the corners are (900,400), (1200,400), (1200,800) and (902,800).
     */
    fun cropPartOne_31_40Image(
        image: Mat,
        point8: AnchorPoint,
        point12: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftPartOne_31_40 =
            Point(point8.x, point8.y)
        val topRightPartOne_31_40 =
            Point(image.width().toDouble(),point8.y)
        val bottomRightPartOne_31_40 =
            Point(image.width().toDouble(),point12.y)
        val bottomLeftPartOne_31_40 =
            Point(point12.x, point12.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartOne_31_40,
            topRightPartOne_31_40,
            bottomRightPartOne_31_40,
            bottomLeftPartOne_31_40
        )

    }

    /**
     * The first of eight part-two cells. Anchors 13 and 14 give its top corners and anchors 22 and
     * 21 its bottom corners. Each later cell moves one anchor to the right on both rows.
     */
    fun cropPartTwo_1Image(
        image: Mat,
        point13: AnchorPoint,
        point14: AnchorPoint,
        point22: AnchorPoint,
        point21: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartTwo_1 =
            Point(point13.x, point13.y)
        val topRightPartTwo_1 =
            Point(point14.x, point14.y)
        val bottomRightPartTwo_1 =
            Point(point22.x, point22.y)
        val bottomLeftPartTwo_1 =
            Point(point21.x, point21.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_1,
            topRightPartTwo_1,
            bottomRightPartTwo_1,
            bottomLeftPartTwo_1
        )
    }

    /**
     * Spans the 14–22 edge to the 15–23 edge, so it shares its left side with cell 1 and its right
     * side with cell 3.
     */
    fun cropPartTwo_2Image(
        image: Mat,
        point14: AnchorPoint,
        point15: AnchorPoint,
        point23: AnchorPoint,
        point22: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartTwo_2 =
            Point(point14.x, point14.y)
        val topRightPartTwo_2 =
            Point(point15.x, point15.y)
        val bottomRightPartTwo_2 =
            Point(point23.x, point23.y)
        val bottomLeftPartTwo_2 =
            Point(point22.x, point22.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_2,
            topRightPartTwo_2,
            bottomRightPartTwo_2,
            bottomLeftPartTwo_2
        )

    }

    /**
     * Spans the 15–23 edge to the 16–24 edge. Top corners come from the upper anchor row and
     * bottom corners from the lower row, eight numbers further on.
     */
    fun cropPartTwo_3Image(
        image: Mat,
        point15: AnchorPoint,
        point16: AnchorPoint,
        point24: AnchorPoint,
        point23: AnchorPoint
    ) : PerspectiveTransformResult{
        val topLeftPartTwo_3 =
            Point(point15.x, point15.y)
        val topRightPartTwo_3 =
            Point(point16.x, point16.y)
        val bottomRightPartTwo_3 =
            Point(point24.x, point24.y)
        val bottomLeftPartTwo_3 =
            Point(point23.x, point23.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_3,
            topRightPartTwo_3,
            bottomRightPartTwo_3,
            bottomLeftPartTwo_3
        )
    }

    /**
     * Spans the 16–24 edge to the 17–25 edge. The bottom-right anchor is always the top-right
     * anchor's number plus eight.
     */
    fun cropPartTwo_4Image(
        image: Mat,
        point16: AnchorPoint,
        point17: AnchorPoint,
        point25: AnchorPoint,
        point24: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartTwo_4 =
            Point(point16.x, point16.y)
        val topRightPartTwo_4 =
            Point(point17.x, point17.y)
        val bottomRightPartTwo_4 =
            Point(point25.x, point25.y)
        val bottomLeftPartTwo_4 =
            Point(point24.x, point24.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_4,
            topRightPartTwo_4,
            bottomRightPartTwo_4,
            bottomLeftPartTwo_4
        )
    }

    /**
     * Spans the 17–25 edge to the 18–26 edge. As with the other four-anchor cells, the corners are
     * passed clockwise from top-left.
     */
    fun cropPartTwo_5Image(
        image: Mat,
        point17: AnchorPoint,
        point18: AnchorPoint,
        point26: AnchorPoint,
        point25: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartTwo_5 =
            Point(point17.x, point17.y)
        val topRightPartTwo_5 =
            Point(point18.x, point18.y)
        val bottomRightPartTwo_5 =
            Point(point26.x, point26.y)
        val bottomLeftPartTwo_5 =
            Point(point25.x, point25.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_5,
            topRightPartTwo_5,
            bottomRightPartTwo_5,
            bottomLeftPartTwo_5
        )

    }

    /**
     * Spans the 18–26 edge to the 19–27 edge.
     */
    fun cropPartTwo_6Image(
        image: Mat,
        point18: AnchorPoint,
        point19: AnchorPoint,
        point27: AnchorPoint,
        point26: AnchorPoint
    ) : PerspectiveTransformResult{
        val topLeftPartTwo_6 =
            Point(point18.x, point18.y)
        val topRightPartTwo_6 =
            Point(point19.x, point19.y)
        val bottomRightPartTwo_6 =
            Point(point27.x, point27.y)
        val bottomLeftPartTwo_6 =
            Point(point26.x, point26.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_6,
            topRightPartTwo_6,
            bottomRightPartTwo_6,
            bottomLeftPartTwo_6
        )

    }

    /**
     * Spans the 19–27 edge to the 20–28 edge. Anchors 20 and 28 are also the left corners of the
     * final part-two cell.
     */
    fun cropPartTwo_7Image(
        image: Mat,
        point19: AnchorPoint,
        point20: AnchorPoint,
        point28: AnchorPoint,
        point27: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartTwo_7 =
            Point(point19.x, point19.y)
        val topRightPartTwo_7 =
            Point(point20.x, point20.y)
        val bottomRightPartTwo_7 =
            Point(point28.x, point28.y)
        val bottomLeftPartTwo_7 =
            Point(point27.x, point27.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_7,
            topRightPartTwo_7,
            bottomRightPartTwo_7,
            bottomLeftPartTwo_7
        )
    }

    /**
     * The final part-two cell uses the image's right border as its right edge. Its right corners
     * copy the y of anchors 20 and 28 and set x to the image width.
     */
    fun cropPartTwo_8Image(
        image: Mat,
        point20: AnchorPoint,
        point28: AnchorPoint
    ): PerspectiveTransformResult {
        val topLeftPartTwo_8 =
            Point(point20.x, point20.y)
        // Setting x to image.width() places the corner one pixel past the last column index, width
        // − 1.
        val topRightPartTwo_8 =
            Point(image.width().toDouble(), point20.y)
        val bottomRightPartTwo_8 =
            Point(image.width().toDouble(), point28.y)
        val bottomLeftPartTwo_8 =
            Point(point28.x, point28.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartTwo_8,
            topRightPartTwo_8,
            bottomRightPartTwo_8,
            bottomLeftPartTwo_8
        )
    }

    /**
     * The first of six part-three cells. Anchors 29 and 30 give its top corners and 36 and 35 its
     * bottom corners. Here the lower row is offset by six numbers, not the eight used in part two.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point29: AnchorPoint,
        point30: AnchorPoint,
        point36: AnchorPoint,
        point35: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_1 =
            Point(point29.x, point29.y)
        val topRightPartThree_1 =
            Point(point30.x, point30.y)
        val bottomRightPartThree_1 =
            Point(point36.x, point36.y)
        val bottomLeftPartThree_1 =
            Point(point35.x, point35.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_1,
            topRightPartThree_1,
            bottomRightPartThree_1,
            bottomLeftPartThree_1
        )
    }

    /**
     * Spans the 30–36 edge to the 31–37 edge, sharing both side edges with its neighbours.
     */
    fun cropPartThree_2Image(
        image: Mat,
        point30: AnchorPoint,
        point31: AnchorPoint,
        point37: AnchorPoint,
        point36: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_2 =
            Point(point30.x, point30.y)
        val topRightPartThree_2 =
            Point(point31.x, point31.y)
        val bottomRightPartThree_2 =
            Point(point37.x, point37.y)
        val bottomLeftPartThree_2 =
            Point(point36.x, point36.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_2,
            topRightPartThree_2,
            bottomRightPartThree_2,
            bottomLeftPartThree_2
        )
    }

    /**
     * Spans the 31–37 edge to the 32–38 edge. The bottom-right anchor is the top-right anchor's
     * number plus six.
     */
    fun cropPartThree_3Image(
        image: Mat,
        point31: AnchorPoint,
        point32: AnchorPoint,
        point38: AnchorPoint,
        point37: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_3 =
            Point(point31.x, point31.y)
        val topRightPartThree_3 =
            Point(point32.x, point32.y)
        val bottomRightPartThree_3 =
            Point(point38.x, point38.y)
        val bottomLeftPartThree_3 =
            Point(point37.x, point37.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_3,
            topRightPartThree_3,
            bottomRightPartThree_3,
            bottomLeftPartThree_3
        )
    }

    /**
     * Spans the 32–38 edge to the 33–39 edge.
     */
    fun cropPartThree_4Image(
        image: Mat,
        point32: AnchorPoint,
        point33: AnchorPoint,
        point39: AnchorPoint,
        point38: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_4 =
            Point(point32.x, point32.y)
        val topRightPartThree_4 =
            Point(point33.x, point33.y)
        val bottomRightPartThree_4 =
            Point(point39.x, point39.y)
        val bottomLeftPartThree_4 =
            Point(point38.x, point38.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_4,
            topRightPartThree_4,
            bottomRightPartThree_4,
            bottomLeftPartThree_4
        )
    }

    /**
     * Spans the 33–39 edge to the 34–40 edge. Anchors 34 and 40 then serve as the left corners of
     * the last part-three cell.
     */
    fun cropPartThree_5Image(
        image: Mat,
        point33: AnchorPoint,
        point34: AnchorPoint,
        point40: AnchorPoint,
        point39: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_5 =
            Point(point33.x, point33.y)
        val topRightPartThree_5 =
            Point(point34.x, point34.y)
        val bottomRightPartThree_5 =
            Point(point40.x, point40.y)
        val bottomLeftPartThree_5 =
            Point(point39.x, point39.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_5,
            topRightPartThree_5,
            bottomRightPartThree_5,
            bottomLeftPartThree_5
        )
    }

    /**
     * The last part-three cell runs from the 34–40 edge to the image's right border. Its right
     * corners take the heights of anchors 34 and 40 at x equal to the image width.
     */
    fun cropPartThree_6Image(
        image: Mat,
        point34: AnchorPoint,
        point40: AnchorPoint
    ) : PerspectiveTransformResult {
        val topLeftPartThree_6 =
            Point(point34.x, point34.y)
        val topRightPartThree_6 =
            Point(image.width().toDouble(), point34.y)
        val bottomRightPartThree_6 =
            Point(image.width().toDouble(), point40.y)
        val bottomLeftPartThree_6 =
            Point(point40.x, point40.y)

        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(
            image,
            topLeftPartThree_6,
            topRightPartThree_6,
            bottomRightPartThree_6,
            bottomLeftPartThree_6
        )
    }

}
