/*
 * Cuts an answer-sheet image into sub-images by passing four corner points, taken from numbered
 * anchor marks, to PerspectiveTransformPaper2025KHTN10 and returning the
 * PerspectiveTransformResult it gives. Each method turns its AnchorPoint arguments into OpenCV
 * Points in the fixed order src, dst, dst2, src2, which goes around the region's outline as a
 * ring. Some corners are built from one anchor's x and another anchor's y, which makes that edge
 * parallel to an image axis. The crop methods read no shared state and build a new transformer on
 * every call, so they can be called in any order. Neighbouring regions reuse the same anchors, so
 * adjacent crops share an edge.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImage2025HG302000 {
    val gradeUtils2025 = GradeUtils2025KHTN10

    // Cắt ảnh mã đề
    fun cropQuizCodeImage2025(
        image: Mat,
        point36: AnchorPoint,
        point38: AnchorPoint,
        point30: AnchorPoint,
        point31: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point36.x, point36.y)
        val dst = Point(point38.x, point38.y)
        val dst2 = Point(point30.x, point30.y)
        // Three corners come straight from anchors 36, 38 and 30, but the fourth takes point36's x
        // with point31's y, which makes the src-to-src2 edge exactly vertical; for
        // point36=(120,80) and point31=(500,610), src2 is (120,610).
        val src2 = Point(point36.x, point31.y)

        // getPerspectiveTransformPaper takes the corners by position, so the order src, dst, dst2,
        // src2 is what tells it which corner is which; every method in this class keeps this ring
        // order.
        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    // Cắt ảnh MSSV
    fun cropStudentCodeImage2025(
        image: Mat,
        point37: AnchorPoint,
        point36: AnchorPoint,
        point31: AnchorPoint,
        point32: AnchorPoint
    ): PerspectiveTransformResult {
        // dst is anchor 36 and dst2 is (point36.x, point31.y), the same two points the quiz-code
        // crop uses as its src and src2, so the two regions meet along that vertical edge.
        val src = Point(point37.x, point37.y)
        val dst = Point(point36.x, point36.y)
        val dst2 = Point(point36.x, point31.y)
        val src2 = Point(point32.x, point32.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    // Part One Questions

    fun cropPartOne_1_10Image(
        image: Mat,
        point23: AnchorPoint,
        point22: AnchorPoint,
        point16: AnchorPoint,
        point10: AnchorPoint
    ): PerspectiveTransformResult {
        // src and dst share point23's y, and dst2 and src2 share point10's y, so the first and
        // last edges are horizontal; for example point23=(100,200) and point22=(400,206) give
        // dst=(400,200). The other two edges follow the anchors' x values, so they may slant.
        val src = Point(point23.x, point23.y)
        val dst = Point(point22.x, point23.y)
        val dst2 = Point(point16.x, point10.y)
        val src2 = Point(point10.x, point10.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * The top edge, point10 to (point16.x, point10.y), is the same pair of points
     * cropPartOne_1_10Image uses as its bottom edge. The bottom edge, (point9.x, point3.y) to
     * point3, is the top edge of cropPartOne_21_30Image, so the three blocks join without gap or
     * overlap when callers pass the same anchors.
     */
    fun cropPartOne_11_20Image(
        image: Mat,
        point10: AnchorPoint,
        point16: AnchorPoint,
        point9: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point10.x, point10.y)
        val dst = Point(point16.x, point10.y)
        val dst2 = Point(point9.x, point3.y)
        val src2 = Point(point3.x, point3.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    fun cropPartOne_21_30Image(
        image: Mat,
        point3: AnchorPoint,
        point9: AnchorPoint,
        point40: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {
        // Here the third corner is anchor 40 taken whole, while the fourth pairs point3's x with
        // point2's y so the src-to-src2 side is vertical; point3=(100,900) and point2=(60,1300)
        // give src2=(100,1300).
        val src = Point(point3.x, point3.y)
        val dst = Point(point9.x, point3.y)
        val dst2 = Point(point40.x, point40.y)
        val src2 = Point(point3.x, point2.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    // Part Two Questions

    fun cropPartTwo_1Image(
        image: Mat,
        point35: AnchorPoint,
        point34: AnchorPoint,
        point28: AnchorPoint,
        point29: AnchorPoint
    ): PerspectiveTransformResult {
        // Each Part Two cell takes all four corners unchanged from anchors: two neighbours from
        // one anchor row as src and dst, then the anchors a fixed step lower as dst2 and src2,
        // with dst2 matching dst and src2 matching src. Here the step is 6, since 35 goes to 29
        // and 34 to 28.
        val src = Point(point35.x, point35.y)
        val dst = Point(point34.x, point34.y)
        val dst2 = Point(point28.x, point28.y)
        val src2 = Point(point29.x, point29.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * The src/src2 pair (34, 28) is the dst/dst2 pair of cropPartTwo_1Image, so cells in one row
     * share their side edges.
     */
    fun cropPartTwo_2Image(
        image: Mat,
        point34: AnchorPoint,
        point33: AnchorPoint,
        point27: AnchorPoint,
        point28: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point34.x, point34.y)
        val dst = Point(point33.x, point33.y)
        val dst2 = Point(point27.x, point27.y)
        val src2 = Point(point28.x, point28.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Shares anchors 33 and 27 with the cell before it and passes 32 and 26 on to the cell after
     * it.
     */
    fun cropPartTwo_3Image(
        image: Mat,
        point33: AnchorPoint,
        point32: AnchorPoint,
        point26: AnchorPoint,
        point27: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point33.x, point33.y)
        val dst = Point(point32.x, point32.y)
        val dst2 = Point(point26.x, point26.y)
        val src2 = Point(point27.x, point27.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Anchors 32 and 31 on one side and 25 and 26 on the other keep the same step of 6 between the
     * two anchor rows.
     */
    fun cropPartTwo_4Image(
        image: Mat,
        point32: AnchorPoint,
        point31: AnchorPoint,
        point25: AnchorPoint,
        point26: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point32.x, point32.y)
        val dst = Point(point31.x, point31.y)
        val dst2 = Point(point25.x, point25.y)
        val src2 = Point(point26.x, point26.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Closes the first row of cells with anchors 30 and 24; the next cell does not go on from here
     * but starts again at anchor 29.
     */
    fun cropPartTwo_5Image(
        image: Mat,
        point31: AnchorPoint,
        point30: AnchorPoint,
        point24: AnchorPoint,
        point25: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point31.x, point31.y)
        val dst = Point(point30.x, point30.y)
        val dst2 = Point(point24.x, point24.y)
        val src2 = Point(point25.x, point25.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Opens the second row: the edge 29 to 28 is the dst2/src2 edge of cropPartTwo_1Image, and the
     * step to the lower anchors is 7 (29 to 22), because that anchor row runs from 22 down to 17.
     */
    fun cropPartTwo_6Image(
        image: Mat,
        point29: AnchorPoint,
        point28: AnchorPoint,
        point21: AnchorPoint,
        point22: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point29.x, point29.y)
        val dst = Point(point28.x, point28.y)
        val dst2 = Point(point21.x, point21.y)
        val src2 = Point(point22.x, point22.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Anchors 28, 27, 20 and 21 keep the step of 7 used across this row.
     */
    fun cropPartTwo_7Image(
        image: Mat,
        point28: AnchorPoint,
        point27: AnchorPoint,
        point20: AnchorPoint,
        point21: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point28.x, point28.y)
        val dst = Point(point27.x, point27.y)
        val dst2 = Point(point20.x, point20.y)
        val src2 = Point(point21.x, point21.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Reuses anchors 27 and 20 from cropPartTwo_7Image as its src and src2.
     */
    fun cropPartTwo_8Image(
        image: Mat,
        point27: AnchorPoint,
        point26: AnchorPoint,
        point19: AnchorPoint,
        point20: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point27.x, point27.y)
        val dst = Point(point26.x, point26.y)
        val dst2 = Point(point19.x, point19.y)
        val src2 = Point(point20.x, point20.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Shares 26 and 19 with the cell before it and 25 and 18 with the cell after it.
     */
    fun cropPartTwo_9Image(
        image: Mat,
        point26: AnchorPoint,
        point25: AnchorPoint,
        point18: AnchorPoint,
        point19: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point26.x, point26.y)
        val dst = Point(point25.x, point25.y)
        val dst2 = Point(point18.x, point18.y)
        val src2 = Point(point19.x, point19.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Ends the second row at anchors 24 and 17.
     */
    fun cropPartTwo_10Image(
        image: Mat,
        point25: AnchorPoint,
        point24: AnchorPoint,
        point17: AnchorPoint,
        point18: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point25.x, point25.y)
        val dst = Point(point24.x, point24.y)
        val dst2 = Point(point17.x, point17.y)
        val src2 = Point(point18.x, point18.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Third row: 22 to 21 paired with 16 and 15, a step of 6 again; anchors 22 and 16 are also
     * corners of cropPartOne_1_10Image, so Part One and Part Two touch at those marks.
     */
    fun cropPartTwo_11Image(
        image: Mat,
        point22: AnchorPoint,
        point21: AnchorPoint,
        point15: AnchorPoint,
        point16: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point22.x, point22.y)
        val dst = Point(point21.x, point21.y)
        val dst2 = Point(point15.x, point15.y)
        val src2 = Point(point16.x, point16.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Anchors 21, 20, 14 and 15 keep the step of 6.
     */
    fun cropPartTwo_12Image(
        image: Mat,
        point21: AnchorPoint,
        point20: AnchorPoint,
        point14: AnchorPoint,
        point15: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point21.x, point21.y)
        val dst = Point(point20.x, point20.y)
        val dst2 = Point(point14.x, point14.y)
        val src2 = Point(point15.x, point15.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Reuses anchors 20 and 14 from cropPartTwo_12Image.
     */
    fun cropPartTwo_13Image(
        image: Mat,
        point20: AnchorPoint,
        point19: AnchorPoint,
        point13: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point20.x, point20.y)
        val dst = Point(point19.x, point19.y)
        val dst2 = Point(point13.x, point13.y)
        val src2 = Point(point14.x, point14.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Shares 19 and 13 with the cell before and 18 and 12 with the cell after.
     */
    fun cropPartTwo_14Image(
        image: Mat,
        point19: AnchorPoint,
        point18: AnchorPoint,
        point12: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point19.x, point19.y)
        val dst = Point(point18.x, point18.y)
        val dst2 = Point(point12.x, point12.y)
        val src2 = Point(point13.x, point13.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Ends the third row at anchors 17 and 11.
     */
    fun cropPartTwo_15Image(
        image: Mat,
        point18: AnchorPoint,
        point17: AnchorPoint,
        point11: AnchorPoint,
        point12: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point18.x, point18.y)
        val dst = Point(point17.x, point17.y)
        val dst2 = Point(point11.x, point11.y)
        val src2 = Point(point12.x, point12.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Fourth row reaches the last anchor row, 9 down to 4, with a step of 7 (16 to 9); anchor 9
     * also sets x-coordinates in Part One's 11-20 and 21-30 blocks.
     */
    fun cropPartTwo_16Image(
        image: Mat,
        point16: AnchorPoint,
        point15: AnchorPoint,
        point8: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point16.x, point16.y)
        val dst = Point(point15.x, point15.y)
        val dst2 = Point(point8.x, point8.y)
        val src2 = Point(point9.x, point9.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Anchors 15, 14, 7 and 8 keep the step of 7.
     */
    fun cropPartTwo_17Image(
        image: Mat,
        point15: AnchorPoint,
        point14: AnchorPoint,
        point7: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point15.x, point15.y)
        val dst = Point(point14.x, point14.y)
        val dst2 = Point(point7.x, point7.y)
        val src2 = Point(point8.x, point8.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Reuses anchors 14 and 7 from cropPartTwo_17Image.
     */
    fun cropPartTwo_18Image(
        image: Mat,
        point14: AnchorPoint,
        point13: AnchorPoint,
        point6: AnchorPoint,
        point7: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point14.x, point14.y)
        val dst = Point(point13.x, point13.y)
        val dst2 = Point(point6.x, point6.y)
        val src2 = Point(point7.x, point7.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Shares 13 and 6 with the cell before and 12 and 5 with the cell after.
     */
    fun cropPartTwo_19Image(
        image: Mat,
        point13: AnchorPoint,
        point12: AnchorPoint,
        point5: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point13.x, point13.y)
        val dst = Point(point12.x, point12.y)
        val dst2 = Point(point5.x, point5.y)
        val src2 = Point(point6.x, point6.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }

    /**
     * Last cell: anchors 12, 11, 4 and 5. The Part Two grid therefore uses every anchor from 4 to
     * 35 except 10 and 23.
     */
    fun cropPartTwo_20Image(
        image: Mat,
        point12: AnchorPoint,
        point11: AnchorPoint,
        point4: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult {
        val src = Point(point12.x, point12.y)
        val dst = Point(point11.x, point11.y)
        val dst2 = Point(point4.x, point4.y)
        val src2 = Point(point5.x, point5.y)

        return PerspectiveTransformPaper2025KHTN10()
            .getPerspectiveTransformPaper(image, src, dst, dst2, src2)
    }
}
