/*
 * Cuts the answer sheet into regions by choosing four numbered AnchorPoint values per region and
 * passing them to PerspectiveTransformPaper2025.getPerspectiveTransformPaper as top-left,
 * top-right, bottom-right and bottom-left corners, returning its PerspectiveTransformResult as is.
 * Neighbouring regions reuse anchors, and most share a whole edge, so the right edge of one block
 * is the left edge of the next. Each method assigns corners by parameter position, not by
 * coordinate, so callers must pass anchors in the order declared.
 */
package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.utils_qm2025_khtn_10.PerspectiveTransformResult
import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImage2025 {
    val gradeUtils2025 = GradeUtils2025
    fun cropQuizCodeImage2025(
        image: Mat,
        point7: AnchorPoint,
        point2: AnchorPoint,
        point12 : AnchorPoint,
        point8 : AnchorPoint

    ): PerspectiveTransformResult {

        // Only the x of point12 and the y of point7 and point8 feed the right corners, so the top
        // and bottom edges are horizontal and the right edge is vertical; e.g. point7 (100, 50),
        // point12 (400, 60) and point8 (110, 300) give corners (100, 50), (400, 50), (400, 300),
        // (110, 300).
        val topLeft = Point(point7.x, point7.y)
        val topRight = Point(point12.x, point7.y)
        val bottomRight = Point(point12.x, point8.y)
        val bottomLeft = Point(point8.x, point8.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropStudentCodeImage2025(
        image: Mat,
        point5: AnchorPoint,
        point7: AnchorPoint,
        point8 : AnchorPoint,
        point6 : AnchorPoint
    ): PerspectiveTransformResult {
        // The right edge runs from point7 to point8, the anchors that form the left edge of
        // cropQuizCodeImage2025, so the two crops meet along one line; here every corner is used
        // exactly as given.
        val topLeft = Point(point5.x, point5.y)
        val topRight = Point(point7.x, point7.y)
        val bottomRight = Point(point8.x, point8.y)
        val bottomLeft = Point(point6.x, point6.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)

    }
    fun cropPartOne_1_10Image(
        image: Mat,
        point9: AnchorPoint,
        point10 : AnchorPoint,
        point14 : AnchorPoint,
        point13 : AnchorPoint
    ): PerspectiveTransformResult {
        // The first Part One block spans anchors 9 and 10 on top and 13 and 14 below;
        // cropPartOne_11_20Image starts at 10 and 14, so the two blocks share their vertical edge.
        val topLeft = Point(point9.x, point9.y)
        val topRight = Point(point10.x, point10.y)
        val bottomRight = Point(point14.x, point14.y)
        val bottomLeft = Point(point13.x, point13.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartOne_11_20Image(
        image: Mat,
        point10: AnchorPoint,
        point11 : AnchorPoint,
        point15 : AnchorPoint,
        point14 : AnchorPoint
    ): PerspectiveTransformResult {
        val topLeft = Point(point10.x, point10.y)
        val topRight = Point(point11.x, point11.y)
        val bottomRight = Point(point15.x, point15.y)
        val bottomLeft = Point(point14.x, point14.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartOne_21_30Image(
        image: Mat,
        point11: AnchorPoint,
        point6 : AnchorPoint,
        point16 : AnchorPoint,
        point15 : AnchorPoint
    ): PerspectiveTransformResult {
        // The top-right corner is built from three anchors: x reaches past point6 by a factor
        // above 1, and y moves a small fraction of the way from point6 down to point16. Example:
        // point11.x 500, point6.x 700, point6.y 400 and point16.y 900 give (721.3, 436.0). The
        // bottom edge still ends at point16, which cropPartOne_31_40Image uses as its bottom-left.
        val additionTopLeftPoint = Point(
            point11.x + (point6.x - point11.x)*1.1062773068449157,
            point6.y + (point16.y - point6.y)*0.07209471681270409
        )
        val topLeft = Point(point11.x, point11.y)
        val topRight = additionTopLeftPoint
        val bottomRight = Point(point16.x, point16.y)
        val bottomLeft = Point(point15.x, point15.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }

    fun cropPartOne_31_40Image(
        image: Mat,
        point6: AnchorPoint,
        point12 : AnchorPoint,
        point17 : AnchorPoint,
        point16 : AnchorPoint
    ): PerspectiveTransformResult {
        // The top-left corner is built the same way, with the same y formula as the top-right
        // corner of cropPartOne_21_30Image, so both built corners sit at the same height for the
        // same anchors; e.g. point6.x 700 and point12.x 1000 give x 726.3.
        val additionTopLeftPoint = Point(
            point6.x + (point12.x - point6.x)*0.08764743925348774,
            point6.y + (point16.y - point6.y)*0.07209471681270409
        )
        val topLeft = additionTopLeftPoint
        val topRight = Point(point12.x, point12.y)
        val bottomRight = Point(point17.x, point17.y)
        val bottomLeft = Point(point16.x, point16.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }

    fun cropPartTwo_1_2Image(
        image: Mat,
        point13: AnchorPoint,
        point14 : AnchorPoint,
        point19 : AnchorPoint,
        point18 : AnchorPoint
    ): PerspectiveTransformResult {
        // Part Two's four blocks chain left to right over top anchors 13 to 17 and bottom anchors
        // 18 to 22, each block taking the next pair; those top anchors are the bottom corners of
        // the Part One blocks.
        val topLeft = Point(point13.x, point13.y)
        val topRight = Point(point14.x, point14.y)
        val bottomRight = Point(point19.x, point19.y)
        val bottomLeft = Point(point18.x, point18.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartTwo_3_4Image(
        image: Mat,
        point14: AnchorPoint,
        point15 : AnchorPoint,
        point20 : AnchorPoint,
        point19 : AnchorPoint
    ): PerspectiveTransformResult {
        // Shares point14 and point19 with cropPartTwo_1_2Image, and point15 and point20 with
        // cropPartTwo_5_6Image.
        val topLeft = Point(point14.x, point14.y)
        val topRight = Point(point15.x, point15.y)
        val bottomRight = Point(point20.x, point20.y)
        val bottomLeft = Point(point19.x, point19.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartTwo_5_6Image(
        image: Mat,
        point15: AnchorPoint,
        point16 : AnchorPoint,
        point21 : AnchorPoint,
        point20 : AnchorPoint
    ): PerspectiveTransformResult {
        val topLeft = Point(point15.x, point15.y)
        val topRight = Point(point16.x, point16.y)
        val bottomRight = Point(point21.x, point21.y)
        val bottomLeft = Point(point20.x, point20.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartTwo_7_8Image(
        image: Mat,
        point16: AnchorPoint,
        point17 : AnchorPoint,
        point22 : AnchorPoint,
        point21 : AnchorPoint
    ): PerspectiveTransformResult {
        // The last Part Two block; its right edge from point17 to point22 closes the chain.
        val topLeft = Point(point16.x, point16.y)
        val topRight = Point(point17.x, point17.y)
        val bottomRight = Point(point22.x, point22.y)
        val bottomLeft = Point(point21.x, point21.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_1Image(
        image: Mat,
        point18: AnchorPoint,
        point28 : AnchorPoint,
        point23 : AnchorPoint,
        point4 : AnchorPoint
    ): PerspectiveTransformResult {
        // Part Three's six blocks run along top anchors 18, 28, 29, 20, 30, 31, 22 and bottom
        // anchors 4, 23, 24, 25, 26, 27, 3; anchors 18, 20 and 22 are also bottom corners of Part
        // Two blocks. This first block starts its bottom edge at point4.
        val topLeft = Point(point18.x, point18.y)
        val topRight = Point(point28.x, point28.y)
        val bottomRight = Point(point23.x, point23.y)
        val bottomLeft = Point(point4.x, point4.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_2Image(
        image: Mat,
        point28: AnchorPoint,
        point29 : AnchorPoint,
        point24 : AnchorPoint,
        point23 : AnchorPoint
    ): PerspectiveTransformResult {
        val topLeft = Point(point28.x, point28.y)
        val topRight = Point(point29.x, point29.y)
        val bottomRight = Point(point24.x, point24.y)
        val bottomLeft = Point(point23.x, point23.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_3Image(
        image: Mat,
        point29: AnchorPoint,
        point20 : AnchorPoint,
        point25 : AnchorPoint,
        point24 : AnchorPoint
    ): PerspectiveTransformResult {
        // Using point20 as top-right ties this block to the bottom corner shared by
        // cropPartTwo_3_4Image and cropPartTwo_5_6Image.
        val topLeft = Point(point29.x, point29.y)
        val topRight = Point(point20.x, point20.y)
        val bottomRight = Point(point25.x, point25.y)
        val bottomLeft = Point(point24.x, point24.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_4Image(
        image: Mat,
        point20: AnchorPoint,
        point30 : AnchorPoint,
        point26 : AnchorPoint,
        point25 : AnchorPoint
    ): PerspectiveTransformResult {
        val topLeft = Point(point20.x, point20.y)
        val topRight = Point(point30.x, point30.y)
        val bottomRight = Point(point26.x, point26.y)
        val bottomLeft = Point(point25.x, point25.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_5Image(
        image: Mat,
        point30: AnchorPoint,
        point31 : AnchorPoint,
        point27 : AnchorPoint,
        point26 : AnchorPoint
    ): PerspectiveTransformResult {
        val topLeft = Point(point30.x, point30.y)
        val topRight = Point(point31.x, point31.y)
        val bottomRight = Point(point27.x, point27.y)
        val bottomLeft = Point(point26.x, point26.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }
    fun cropPartThree_6Image(
        image: Mat,
        point31: AnchorPoint,
        point22 : AnchorPoint,
        point3 : AnchorPoint,
        point27 : AnchorPoint
    ): PerspectiveTransformResult {
        // The last block ends at point22 and point3, the far corners of Part Three.
        val topLeft = Point(point31.x, point31.y)
        val topRight = Point(point22.x, point22.y)
        val bottomRight = Point(point3.x, point3.y)
        val bottomLeft = Point(point27.x, point27.y)

        val perspectiveTransformPaper2025 = PerspectiveTransformPaper2025()

        return perspectiveTransformPaper2025.getPerspectiveTransformPaper(image, topLeft, topRight, bottomRight, bottomLeft)
    }

}
