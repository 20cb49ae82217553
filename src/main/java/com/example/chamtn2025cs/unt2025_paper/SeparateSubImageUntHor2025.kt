/*
 * Cuts the horizontal answer sheet into its regions (quiz code, student code, the three Part One
 * column groups, the two Part Two blocks and six Part Three cells). Each method does the same job:
 * it builds four source corners from the anchor points it is given, passes them with the image to
 * PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper and returns that result
 * unchanged. Neighbouring regions reuse the same anchors, so their shared edges line up. The class
 * keeps no mutable state, so the methods can be called in any order and any number of times.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageUntHor2025 {
    /**
     * Refers to the GradeUtilsUntHor2025 object itself rather than creating one, so every instance
     * of this class shares the same object.
     */
    val gradeUtils2025 = GradeUtilsUntHor2025
    /**
     * Builds an axis-aligned rectangle from two x values (point14.x, point12.x) and two y values
     * (point14.y, point6.y); point12.y and point6.x are ignored. For example, point14=(100,200),
     * point12=(400,210) and point6=(95,600) give corners (100,200), (400,200), (400,600),
     * (100,600).
     */
    fun  cropQuizCodeImage2025(
        image: Mat,
        point14: AnchorPoint,
        point12: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point14.x, point14.y)
        val src2 = Point(point12.x, point14.y)
        val src3 = Point(point12.x, point6.y)
        val src4 = Point(point14.x, point6.y)

        // A new transformer is created on every call, and the image is passed straight through
        // with the four corners in src1 to src4 order.
        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * The top corners are point15 and point14 exactly as found, so the top edge may slope, while
     * the bottom corners reuse their x values at point8.y, giving vertical sides and a horizontal
     * bottom edge.
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point15: AnchorPoint,
        point14: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point15.x, point15.y)
        val src2 = Point(point14.x, point14.y)
        val src3 = Point(point14.x, point8.y)
        val src4 = Point(point15.x, point8.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Only src3 is derived; src4 is point6 unchanged. The left edge therefore runs from point12 to
     * point6 and can slant, while the right edge is vertical at point11.x.
     */
    fun cropPartOne_1_6Image(
        image: Mat,
        point12: AnchorPoint,
        point11: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point12.x, point12.y)
        val src2 = Point(point11.x, point11.y)
        val src3 = Point(point11.x, point6.y)
        val src4 = Point(point6.x, point6.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Same corner pattern as cropPartOne_1_6Image, shifted one column right: point11 is the left
     * anchor here and the right anchor there, so the two crops meet along point11.x.
     */
    fun cropPartOne_7_12Image(
        image: Mat,
        point11: AnchorPoint,
        point10: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point11.x, point11.y)
        val src2 = Point(point10.x, point10.y)
        val src3 = Point(point10.x, point5.y)
        val src4 = Point(point5.x, point5.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }


    /**
     * Axis-aligned rectangle like cropQuizCodeImage2025: x from point10 and point9, y from point10
     * and point4. point9.y and point4.x are unused.
     */
    fun cropPartOne_13_18Image(
        image: Mat,
        point10: AnchorPoint,
        point9: AnchorPoint,
        point4: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point10.x, point10.y)
        val src2 = Point(point9.x, point10.y)
        val src3 = Point(point9.x, point4.y)
        val src4 = Point(point10.x, point4.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)
        return cropSubImage
    }

    /**
     * The top edge is horizontal at point13.y and the right edge vertical at point16.x, but src4
     * is point9 itself, so the left edge runs from point13 to point9. point16.y is ignored.
     */
    fun cropPartTwo_1_2Image(
        image: Mat,
        point13: AnchorPoint,
        point16: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {
        val src1 = Point(point13.x, point13.y)
        val src2 = Point(point16.x, point13.y)
        val src3 = Point(point16.x, point9.y)
        val src4 = Point(point9.x, point9.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Rectangle with point9 as the top-left corner, the right side at point16.x and the bottom at
     * point3.y. It starts where cropPartTwo_1_2Image ends, at point9.
     */
    fun cropPartTwo_3_4Image(
        image: Mat,
        point9: AnchorPoint,
        point16: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {
        val src1 = Point(point9.x, point9.y)
        val src2 = Point(point16.x, point9.y)
        val src3 = Point(point16.x, point3.y)
        val src4 = Point(point9.x, point3.y)


        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * The top corners are point8 and point7 as found, with vertical sides at their x values down
     * to point2.y.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point8: AnchorPoint,
        point7: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point8.x, point8.y)
        val src2 = Point(point7.x, point7.y)
        val src3 = Point(point7.x, point2.y)
        val src4 = Point(point8.x, point2.y)


        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * point7 is the right edge of cropPartThree_1Image and the left edge here, so the two cells
     * meet exactly at x = point7.x and share the bottom line point2.y.
     */
    fun cropPartThree_2Image(
        image: Mat,
        point7: AnchorPoint,
        point6: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point7.x, point7.y)
        val src2 = Point(point6.x, point6.y)
        val src3 = Point(point6.x, point2.y)
        val src4 = Point(point7.x, point2.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    fun cropPartThree_3Image(
        image: Mat,
        point6: AnchorPoint,
        point5: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point6.x, point6.y)
        val src2 = Point(point5.x, point5.y)
        val src3 = Point(point5.x, point2.y)
        val src4 = Point(point6.x, point2.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * The bottom line changes here from point2.y to point1.y. Cells 4 and 5 use point1.y, while
     * cells 1 to 3 use point2.y.
     */
    fun cropPartThree_4Image(
        image: Mat,
        point5: AnchorPoint,
        point4: AnchorPoint,
        point1: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point5.x, point5.y)
        val src2 = Point(point4.x, point4.y)
        val src3 = Point(point4.x, point1.y)
        val src4 = Point(point5.x, point1.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    fun cropPartThree_5Image(
        image: Mat,
        point4: AnchorPoint,
        point3: AnchorPoint,
        point1: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point4.x, point4.y)
        val src2 = Point(point3.x, point3.y)
        val src3 = Point(point3.x, point1.y)
        val src4 = Point(point4.x, point1.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Only two anchors are used, as opposite corners of an axis-aligned rectangle. For example,
     * point3=(50,300) and point1=(250,700) give (50,300), (250,300), (250,700), (50,700).
     */
    fun cropPartThree_6Image(
        image: Mat,
        point3: AnchorPoint,
        point1: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point3.x, point3.y)
        val src2 = Point(point1.x, point3.y)
        val src3 = Point(point1.x, point1.y)
        val src4 = Point(point3.x, point1.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, src1, src2, src3, src4)

        return cropSubImage
    }
}
