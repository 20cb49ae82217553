/*
 * Cuts the answer sheet that uses anchors 1 to 23 into the same kinds of regions: quiz code,
 * student code, four ten-question Part One columns, four Part Two blocks and six Part Three cells.
 * Each method builds four source corners from its anchors, calls
 * PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper with the image and returns that
 * result as is. Some corners are anchors taken whole and others mix one anchor's x with another's
 * y, so a region can be a rectangle, a shape with slanted edges, or, in cells 2 to 5 of Part
 * Three, a free quadrilateral. Adjacent regions reuse anchors, so their edges coincide. No state
 * is kept between calls.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageUntNoSBD2025 {
    /**
     * Points to the GradeUtilsUnt2025 object, not the GradeUtilsUntHor2025 one that the horizontal
     * class uses.
     */
    val gradeUtils2025 = GradeUtilsUnt2025

    /**
     * src4 is point17 unchanged and src3 is (point21.x, point17.y). The bottom is therefore
     * horizontal at point17.y and the right side vertical at point21.x, while the left side runs
     * from point22 to point17 and may slant.
     */
    fun  cropQuizCodeImage2025(
        image: Mat,
        point22: AnchorPoint,
        point21: AnchorPoint,
        point17: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point22.x, point22.y)
        val src2 = Point(point21.x, point21.y)
        val src3 = Point(point21.x, point17.y)
        val src4 = Point(point17.x, point17.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * The top corners are point23 and point22 as found, and the bottom corners reuse their x
     * values at point18.y. point22 is also the top-left corner of cropQuizCodeImage2025, so the
     * two crops share that corner.
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point23: AnchorPoint,
        point22: AnchorPoint,
        point18: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point23.x, point23.y)
        val src2 = Point(point22.x, point22.y)
        val src3 = Point(point22.x, point18.y)
        val src4 = Point(point23.x, point18.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Column crops chain left to right: this one spans point21 to point20, the next point20 to
     * point19, then point19 to point18. Each column has vertical sides at its two anchors' x
     * values and a bottom at the y of a lower anchor.
     */
    fun cropPartOne_1_10Image(
        image: Mat,
        point21: AnchorPoint,
        point20: AnchorPoint,
        point16: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point21.x, point21.y)
        val src2 = Point(point20.x, point20.y)
        val src3 = Point(point20.x, point16.y)
        val src4 = Point(point21.x, point16.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Shares the vertical line x = point20.x with cropPartOne_1_10Image, and its bottom is taken
     * from point15.y.
     */
    fun cropPartOne_11_20Image(
        image: Mat,
        point20: AnchorPoint,
        point19: AnchorPoint,
        point15: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point20.x, point20.y)
        val src2 = Point(point19.x, point19.y)
        val src3 = Point(point19.x, point15.y)
        val src4 = Point(point20.x, point15.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }


    /**
     * Bottom at point14.y. Its right side, point18.x, is the left side of cropPartOne_31_40Image.
     */
    fun cropPartOne_21_30Image(
        image: Mat,
        point19: AnchorPoint,
        point18: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point19.x, point19.y)
        val src2 = Point(point18.x, point18.y)
        val src3 = Point(point18.x, point14.y)
        val src4 = Point(point19.x, point14.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)
        return cropSubImage
    }

    /**
     * Axis-aligned rectangle: x from point18 and point23, y from point18 and point14. point23.y
     * and point14.x are ignored, so the top is level with point18.
     */
    fun cropPartOne_31_40Image(
        image: Mat,
        point18: AnchorPoint,
        point23: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult {
        val src1 = Point(point18.x, point18.y)
        val src2 = Point(point23.x, point18.y)
        val src3 = Point(point23.x, point14.y)
        val src4 = Point(point18.x, point14.y)


        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * src4 is point13 itself and src3 sits at (point16.x, point13.y). The bottom is horizontal at
     * point13.y and the left side runs from point17 to point13.
     */
    fun cropPartTwo_1_2Image(
        image: Mat,
        point17: AnchorPoint,
        point16: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        val src1 = Point(point17.x, point17.y)
        val src2 = Point(point16.x, point16.y)
        val src3 = Point(point16.x, point13.y)
        val src4 = Point(point13.x, point13.y)


        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * point16 is the right corner of cropPartTwo_1_2Image and the left corner here. The sides are
     * vertical at point16.x and point15.x, down to point11.y.
     */
    fun cropPartTwo_3_4Image(
        image: Mat,
        point16: AnchorPoint,
        point15: AnchorPoint,
        point11: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point16.x, point16.y)
        val src2 = Point(point15.x, point15.y)
        val src3 = Point(point15.x, point11.y)
        val src4 = Point(point16.x, point11.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Same shape as cropPartTwo_3_4Image, one block to the right, with its bottom at point9.y.
     */
    fun cropPartTwo_5_6Image(
        image: Mat,
        point15: AnchorPoint,
        point14: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point15.x, point15.y)
        val src2 = Point(point14.x, point14.y)
        val src3 = Point(point14.x, point9.y)
        val src4 = Point(point15.x, point9.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    /**
     * Rectangle from point14's corner to the right side at point1.x and the bottom at point8.y.
     * point1.y is not used.
     */
    fun cropPartTwo_7_8Image(
        image: Mat,
        point14: AnchorPoint,
        point1: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {

        val src1 = Point(point14.x, point14.y)
        val src2 = Point(point1.x, point14.y)
        val src3 = Point(point1.x, point8.y)
        val src4 = Point(point14.x, point8.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    fun cropPartThree_1Image(
        image: Mat,
        point13: AnchorPoint,
        point12: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {

        // Only src4 is derived. src3 is point6 as found, so the right side runs from point12 to
        // point6, which is the left side of cropPartThree_2Image.
        val src1 = Point(point13.x, point13.y)
        val src2 = Point(point12.x, point12.y)
        val src3 = Point(point6.x, point6.y)
        val src4 = Point(point13.x, point6.y)


        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    // cắt phần 3 của đề
    fun cropPartThree_2Image(
        image: Mat,
        point12: AnchorPoint,
        point11: AnchorPoint,
        point5: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {

        // All four corners are anchors taken whole, so the region can be any quadrilateral. Its
        // left side, point12 to point6, matches cropPartThree_1Image, and its right side, point11
        // to point5, is the left side of cropPartThree_3Image.
        val src1 = Point(point12.x, point12.y)
        val src2 = Point(point11.x, point11.y)
        val src3 = Point(point5.x, point5.y)
        val src4 = Point(point6.x, point6.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    //cắt phần 3 của đề
    fun cropPartThree_3Image(
        image: Mat,
        point11: AnchorPoint,
        point10: AnchorPoint,
        point4: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult {

        // Same four-anchor pattern. The shared left side is point11 to point5, and the right side,
        // point10 to point4, becomes cropPartThree_4Image's left side.
        val src1 = Point(point11.x, point11.y)
        val src2 = Point(point10.x, point10.y)
        val src3 = Point(point4.x, point4.y)
        val src4 = Point(point5.x, point5.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    //Cắt phần 3 của đề
    fun cropPartThree_4Image(
        image: Mat,
        point10: AnchorPoint,
        point9: AnchorPoint,
        point3: AnchorPoint,
        point4: AnchorPoint
    ): PerspectiveTransformResult {

        // Left side point10 to point4, right side point9 to point3, which cropPartThree_5Image
        // reuses as its left side.
        val src1 = Point(point10.x, point10.y)
        val src2 = Point(point9.x, point9.y)
        val src3 = Point(point3.x, point3.y)
        val src4 = Point(point4.x, point4.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    //Cắt phần 3 của đề
    fun cropPartThree_5Image(
        image: Mat,
        point9: AnchorPoint,
        point8: AnchorPoint,
        point2: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {

        // Left side point9 to point3. Its right side, point8 to point2, is the left side of
        // cropPartThree_6Image.
        val src1 = Point(point9.x, point9.y)
        val src2 = Point(point8.x, point8.y)
        val src3 = Point(point2.x, point2.y)
        val src4 = Point(point3.x, point3.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image , src1 , src2 , src3 , src4)

        return cropSubImage
    }

    //Cắt phần 3 của đề
    fun cropPartThree_6Image(
        image: Mat,
        point8: AnchorPoint,
        point1: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {

        // The left side point8 to point2 is shared with cropPartThree_5Image. The right side is
        // vertical at point1.x, between point8.y and point2.y, and point1.y is ignored.
        val src1 = Point(point8.x, point8.y)
        val src2 = Point(point1.x, point8.y)
        val src3 = Point(point1.x, point2.y)
        val src4 = Point(point2.x, point2.y)

        val cropSubImage = PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, src1, src2, src3, src4)

        return cropSubImage
    }
}
