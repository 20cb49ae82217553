/*
 * Cuts sub-images out of an OpenCV image whose layout is marked by a grid of numbered AnchorPoint
 * markers, with one method per region: two code boxes, three Part One strips, and ten cells each
 * for Parts Two and Three. Each method turns the anchors bounding its region into four OpenCV
 * Points named a, b, c and d. It passes them with the image to a fresh
 * PerspectiveTransformPaper2025KHTN10 and returns that call's PerspectiveTransformResult
 * unchanged. Neighbouring regions reuse the same anchors, so their crops share border segments. No
 * method reads or writes class state, so the methods can be called in any order.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Each crop method works on its own arguments and builds its own transformer, so one instance can
 * serve every region.
 */
class SeparateSubImage2025HG301010 {
    val gradeUtils2025 = GradeUtils2025KHTN10

    /**
     * Takes three corners straight from anchors 35, 37 and 29, and builds the fourth from two
     * different anchors.
     */
    fun cropQuizCodeImage2025(
        image: Mat,
        point35: AnchorPoint,
        point37: AnchorPoint,
        point29: AnchorPoint,
        point30: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point35.x, point35.y)
        val bPoint = Point(point37.x, point37.y)
        val cPoint = Point(point29.x, point29.y)
        // d takes point35's x and point30's y, so edge d–a runs exactly along point35's column
        // wherever point30 was found. For example, point35 = (120, 80) and point30 = (118, 400)
        // give d = (120, 400).
        val dPoint = Point(point35.x, point30.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        // The points go to the transformer in a, b, c, d order, and nothing here sorts them, so
        // each method must keep the same corner convention.
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Forces both side edges to be exact verticals: a and d take point31's x, and b and c take
     * point35's x. a takes only its y from point36, and c takes only its y from point30.
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point36: AnchorPoint,
        point35: AnchorPoint,
        point30: AnchorPoint,
        point31: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point31.x, point36.y)
        val bPoint = Point(point35.x, point35.y)
        // c = (point35.x, point30.y) is the same point the quiz code crop builds as its d, and b
        // is that crop's a. The two code boxes therefore share the border segment along point35's
        // column.
        val cPoint = Point(point35.x, point30.y)
        val dPoint = Point(point31.x, point31.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)


        return perspectiveTransformResult
    }

    /**
     * a and b both take point22's y, and c and d both take point15's y, so edges a–b and c–d are
     * exact horizontals. point21 and point14 supply only their x. For example, point22 = (100, 50)
     * and point21 = (400, 60) give a = (100, 50) and b = (400, 50).
     */
    fun cropPartOne_1_10Image(
        image: Mat,
        point22: AnchorPoint,
        point21: AnchorPoint,
        point14: AnchorPoint,
        point15: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point22.x, point22.y)
        val bPoint = Point(point21.x, point22.y)
        val cPoint = Point(point14.x, point15.y)
        // d equals point15 exactly, which is also the a of the 11–20 strip, so these two strips
        // join on the line y = point15.y.
        val dPoint = Point(point15.x, point15.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Uses the same construction one band further along: a–b lies on point15's y and c–d on
     * point8's y. point21 and point14 again give only the x of b and c, so this strip's sides
     * match those of the 1–10 strip.
     */
    fun cropPartOne_11_20Image(
        image: Mat,
        point15: AnchorPoint,
        point21: AnchorPoint,
        point14: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point15.x, point15.y)
        val bPoint = Point(point21.x, point15.y)
        val cPoint = Point(point14.x, point8.y)
        // d is point8 unchanged, which is also the a of the 21–30 strip, so the chain of strips
        // continues at y = point8.y.
        val dPoint = Point(point8.x, point8.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Unlike the two strips before it, only a and b share a y (point8's). c is point5 as detected.
     * d takes point8's x with point7's y, so edge d–a is an exact vertical at point8's column.
     */
    fun cropPartOne_21_30Image(
        image: Mat,
        point8: AnchorPoint,
        point14: AnchorPoint,
        point5: AnchorPoint,
        point7: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point8.x, point8.y)
        // b reuses point14's x, the same x the two earlier strips give their c corner, which keeps
        // that side of all three strips on one column.
        val bPoint = Point(point14.x, point8.y)
        val cPoint = Point(point5.x, point5.y)
        val dPoint = Point(point8.x, point7.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * From here on, every corner is an anchor used as detected, with no mixing of coordinates. a
     * and b are neighbours in one anchor row and c and d the matching neighbours in the next, so
     * a–b, b–c, c–d and d–a trace the cell's edges. b and c (point33, point27) are the a and d of
     * cell 2.
     */
    fun cropPartTwo_1Image(
        image: Mat,
        point34: AnchorPoint,
        point33: AnchorPoint,
        point27: AnchorPoint,
        point28: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point34.x, point34.y)
        val bPoint = Point(point33.x, point33.y)
        val cPoint = Point(point27.x, point27.y)
        val dPoint = Point(point28.x, point28.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Shares edge point33–point27 with cell 1 and edge point32–point26 with cell 3. Cells 1 to 5
     * use the same four-anchor pattern, with every anchor number dropping by one from cell to
     * cell.
     */
    fun cropPartTwo_2Image(
        image: Mat,
        point33: AnchorPoint,
        point32: AnchorPoint,
        point26: AnchorPoint,
        point27: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point33.x, point33.y)
        val bPoint = Point(point32.x, point32.y)
        val cPoint = Point(point26.x, point26.y)
        val dPoint = Point(point27.x, point27.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Example of that shift: cell 2's b and c (point32, point26) become a and d here, and each
     * number drops by one to give b = point31 and c = point25.
     */
    fun cropPartTwo_3Image(
        image: Mat,
        point32: AnchorPoint,
        point31: AnchorPoint,
        point25: AnchorPoint,
        point26: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point32.x, point32.y)
        val bPoint = Point(point31.x, point31.y)
        val cPoint = Point(point25.x, point25.y)
        val dPoint = Point(point26.x, point26.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }


    /**
     * point31 and point30 are also read by the code-box crops, which take only some of their
     * coordinates. Here both coordinates of each anchor are used.
     */
    fun cropPartTwo_4Image(
        image: Mat,
        point31: AnchorPoint,
        point30: AnchorPoint,
        point24: AnchorPoint,
        point25: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point31.x, point31.y)
        val bPoint = Point(point30.x, point30.y)
        val cPoint = Point(point24.x, point24.y)
        val dPoint = Point(point25.x, point25.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * a and d are cell 4's b and c. Edge c–d, point23–point24, is the same pair of anchors as the
     * a–b edge of cell 10, which joins the two rows of Part Two at this end.
     */
    fun cropPartTwo_5Image(
        image: Mat,
        point30: AnchorPoint,
        point29: AnchorPoint,
        point23: AnchorPoint,
        point24: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point30.x, point30.y)
        val bPoint = Point(point29.x, point29.y)
        val cPoint = Point(point23.x, point23.y)
        val dPoint = Point(point24.x, point24.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Starts the second row of Part Two: a and b (point28, point27) are cell 1's d and c, so this
     * cell lies across cell 1's c–d edge. The row continues with the same one-step shift through
     * cell 10.
     */
    fun cropPartTwo_6Image(
        image: Mat,
        point28: AnchorPoint,
        point27: AnchorPoint,
        point20: AnchorPoint,
        point21: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point28.x, point28.y)
        val bPoint = Point(point27.x, point27.y)
        val cPoint = Point(point20.x, point20.y)
        val dPoint = Point(point21.x, point21.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Edge a–d, point27–point20, is edge b–c of cell 6, and edge a–b, point27–point26, is edge d–c
     * of cell 2.
     */
    fun cropPartTwo_7Image(
        image: Mat,
        point27: AnchorPoint,
        point26: AnchorPoint,
        point19: AnchorPoint,
        point20: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point27.x, point27.y)
        val bPoint = Point(point26.x, point26.y)
        val cPoint = Point(point19.x, point19.y)
        val dPoint = Point(point20.x, point20.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Follows the same pattern: point26–point25 is shared with cell 3 and point26–point19 with
     * cell 7.
     */
    fun cropPartTwo_8Image(
        image: Mat,
        point26: AnchorPoint,
        point25: AnchorPoint,
        point18: AnchorPoint,
        point19: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point26.x, point26.y)
        val bPoint = Point(point25.x, point25.y)
        val cPoint = Point(point18.x, point18.y)
        val dPoint = Point(point19.x, point19.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Every corner here also appears in at least one of cells 4, 8 and 10. point17 and point18 are
     * also read by Part Three cells 3 to 5.
     */
    fun cropPartTwo_9Image(
        image: Mat,
        point25: AnchorPoint,
        point24: AnchorPoint,
        point17: AnchorPoint,
        point18: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point25.x, point25.y)
        val bPoint = Point(point24.x, point24.y)
        val cPoint = Point(point17.x, point17.y)
        val dPoint = Point(point18.x, point18.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Closes Part Two: edge c–d, point16–point17, appears again in reverse order as the a–b edge
     * of Part Three cell 5, so the two parts are cut along the same anchors.
     */
    fun cropPartTwo_10Image(
        image: Mat,
        point24: AnchorPoint,
        point23: AnchorPoint,
        point16: AnchorPoint,
        point17: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point24.x, point24.y)
        val bPoint = Point(point23.x, point23.y)
        val cPoint = Point(point16.x, point16.y)
        val dPoint = Point(point17.x, point17.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Part Three repeats the Part Two scheme one anchor row further: a and b (point21, point20)
     * are Part Two cell 6's d and c. point21 and point14 also supply the x of b and c in the Part
     * One strips.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point21: AnchorPoint,
        point20: AnchorPoint,
        point13: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point21.x, point21.y)
        val bPoint = Point(point20.x, point20.y)
        val cPoint = Point(point13.x, point13.y)
        val dPoint = Point(point14.x, point14.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Shares edge point20–point13 with cell 1 and point20–point19 with Part Two cell 7.
     */
    fun cropPartThree_2Image(
        image: Mat,
        point20: AnchorPoint,
        point19: AnchorPoint,
        point12: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point20.x, point20.y)
        val bPoint = Point(point19.x, point19.y)
        val cPoint = Point(point12.x, point12.y)
        val dPoint = Point(point13.x, point13.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * point19 and point18 are Part Two cell 8's c and d. Edge c–d, point11–point12, is the b–a
     * edge of cell 8 in this part.
     */
    fun cropPartThree_3Image(
        image: Mat,
        point19: AnchorPoint,
        point18: AnchorPoint,
        point11: AnchorPoint,
        point12: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point19.x, point19.y)
        val bPoint = Point(point18.x, point18.y)
        val cPoint = Point(point11.x, point11.y)
        val dPoint = Point(point12.x, point12.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Edge c–d, point10–point11, is the a–b edge of cell 9, read in the opposite order.
     */
    fun cropPartThree_4Image(
        image: Mat,
        point18: AnchorPoint,
        point17: AnchorPoint,
        point10: AnchorPoint,
        point11: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point18.x, point18.y)
        val bPoint = Point(point17.x, point17.y)
        val cPoint = Point(point10.x, point10.y)
        val dPoint = Point(point11.x, point11.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Ends the first Part Three row. point9 and point10 reappear as b and a of cell 10.
     */
    fun cropPartThree_5Image(
        image: Mat,
        point17: AnchorPoint,
        point16: AnchorPoint,
        point9: AnchorPoint,
        point10: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point17.x, point17.y)
        val bPoint = Point(point16.x, point16.y)
        val cPoint = Point(point9.x, point9.y)
        val dPoint = Point(point10.x, point10.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Starts the second row of Part Three: a and b (point14, point13) are cell 1's d and c.
     * point5, its d, is the same anchor the Part One 21–30 strip takes whole as its c.
     */
    fun cropPartThree_6Image(
        image: Mat,
        point14: AnchorPoint,
        point13: AnchorPoint,
        point4: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point14.x, point14.y)
        val bPoint = Point(point13.x, point13.y)
        val cPoint = Point(point4.x, point4.y)
        val dPoint = Point(point5.x, point5.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Shares point13–point4 with cell 6 and point13–point12 with cell 2.
     */
    fun cropPartThree_7Image(
        image: Mat,
        point13: AnchorPoint,
        point12: AnchorPoint,
        point3: AnchorPoint,
        point4: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point13.x, point13.y)
        val bPoint = Point(point12.x, point12.y)
        val cPoint = Point(point3.x, point3.y)
        val dPoint = Point(point4.x, point4.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * Applies the same one-step shift: a and d are cell 7's b and c (point12, point3), and b and c
     * are point11 and point2.
     */
    fun cropPartThree_8Image(
        image: Mat,
        point12: AnchorPoint,
        point11: AnchorPoint,
        point2: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point12.x, point12.y)
        val bPoint = Point(point11.x, point11.y)
        val cPoint = Point(point2.x, point2.y)
        val dPoint = Point(point3.x, point3.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * a and d (point11, point2) are cell 8's b and c. b is point10, which cells 4, 5 and 10 of
     * this part also use.
     */
    fun cropPartThree_9Image(
        image: Mat,
        point11: AnchorPoint,
        point10: AnchorPoint,
        point1: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point11.x, point11.y)
        val bPoint = Point(point10.x, point10.y)
        val cPoint = Point(point1.x, point1.y)
        val dPoint = Point(point2.x, point2.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }

    /**
     * c comes from point6, an anchor that no other method here reads, while d is point1, which is
     * cell 9's c. This makes point10–point1 an edge shared with cell 9.
     */
    fun cropPartThree_10Image(
        image: Mat,
        point10: AnchorPoint,
        point9: AnchorPoint,
        point6: AnchorPoint,
        point1: AnchorPoint
    ): PerspectiveTransformResult {
        val aPoint = Point(point10.x, point10.y)
        val bPoint = Point(point9.x, point9.y)
        val cPoint = Point(point6.x, point6.y)
        val dPoint = Point(point1.x, point1.y)
        // Cắt ảnh
        val perspectiveTransform = PerspectiveTransformPaper2025KHTN10()
        val perspectiveTransformResult =
            perspectiveTransform.getPerspectiveTransformPaper(image, aPoint, bPoint, cPoint, dPoint)

        return perspectiveTransformResult
    }
}
