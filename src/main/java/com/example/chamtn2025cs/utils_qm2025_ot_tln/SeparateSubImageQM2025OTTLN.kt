/*
 * Cuts part three of the sheet into ten adjacent strips and returns each one warped flat by
 * PerspectiveTransformPaperQM2025OTTLN. Each strip is bounded by four anchor points taken from two
 * rows of eleven: 22, 20, 19 … 13, 12, 21 on one row and 2, 11, 10 … 4, 3, 1 on the other.
 * Neighbouring strips share an edge, so the second and third corners of strip n are the first and
 * fourth corners of strip n+1. Corners are always passed in the same walk around the quad: along
 * the first row, then back along the second. The methods share no state, so they can be called in
 * any order.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageQM2025OTTLN {
    val gradeUtils2025 = GradeUtilsQM2025OTTLN
    //========================Part3
    fun cropPartThree_1Image(
        image: Mat,
        point22: AnchorPoint,
        point20: AnchorPoint,
        point11: AnchorPoint,
        point2: AnchorPoint
    ): PerspectiveTransformResult {
        // The outer corner takes its x from point22 but its y from point20, so the outer edge
        // lines up with the inner corner's height. For example, point22 = (40, 500) and point20 =
        // (200, 510) give a first corner of (40, 510).
        val transformPointPartThree_1_1
                = Point(point22.x ,point20.y)
        val transformPointPartThree_1_2
                = Point(point20.x ,point20.y)
        val transformPointPartThree_1_3
                = Point(point11.x ,point11.y)
        // The corner on the same row as point11 is built in the same way, using point2's x and
        // point11's y, so the strip's outer edge uses only the outer anchors' x values.
        val transformPointPartThree_1_4
                = Point(point2.x ,point11.y)

        // A new transformer is made on every call, so no warp state carries over between strips.
        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        // The corner order is first row outer, first row inner, second row inner, second row
        // outer. Changing it would mirror or twist the warped strip.
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_1_1, transformPointPartThree_1_2, transformPointPartThree_1_3, transformPointPartThree_1_4)
        // The transform result is returned as is; any size or validity check is left to the
        // caller.
        return paperResult
    }

    /**
     * Strip two uses the four anchors exactly as given. point20 and point11 are the corners that
     * strip one also ends on, so the two crops meet without a gap.
     */
    fun cropPartThree_2Image(
        image: Mat,
        point20: AnchorPoint,
        point19: AnchorPoint,
        point10: AnchorPoint,
        point11: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_2_1
                = Point(point20.x ,point20.y)
        val transformPointPartThree_2_2
                = Point(point19.x ,point19.y)
        val transformPointPartThree_2_3
                = Point(point10.x ,point10.y)
        val transformPointPartThree_2_4
                = Point(point11.x ,point11.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_2_1, transformPointPartThree_2_2, transformPointPartThree_2_3, transformPointPartThree_2_4)
        return paperResult
    }

    /**
     * Strip three starts at point19 and point10, where strip two ends, and runs to point18 and
     * point9.
     */
    fun cropPartThree_3Image(
        image: Mat,
        point19: AnchorPoint,
        point18: AnchorPoint,
        point9: AnchorPoint,
        point10: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_3_1
                = Point(point19.x ,point19.y)
        val transformPointPartThree_3_2
                = Point(point18.x ,point18.y)
        val transformPointPartThree_3_3
                = Point(point9.x ,point9.y)
        val transformPointPartThree_3_4
                = Point(point10.x ,point10.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_3_1, transformPointPartThree_3_2, transformPointPartThree_3_3, transformPointPartThree_3_4)
        return paperResult
    }

    /**
     * Strip four runs from point18 and point9 to point17 and point8, in the same corner order.
     */
    fun cropPartThree_4Image(
        image: Mat,
        point18: AnchorPoint,
        point17: AnchorPoint,
        point8: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_4_1
                = Point(point18.x ,point18.y)
        val transformPointPartThree_4_2
                = Point(point17.x ,point17.y)
        val transformPointPartThree_4_3
                = Point(point8.x ,point8.y)
        val transformPointPartThree_4_4
                = Point(point9.x ,point9.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_4_1, transformPointPartThree_4_2, transformPointPartThree_4_3, transformPointPartThree_4_4)
        return paperResult
    }

    /**
     * Strip five runs from point17 and point8 to point16 and point7.
     */
    fun cropPartThree_5Image(
        image: Mat,
        point17: AnchorPoint,
        point16: AnchorPoint,
        point7: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_5_1
                = Point(point17.x ,point17.y)
        val transformPointPartThree_5_2
                = Point(point16.x ,point16.y)
        val transformPointPartThree_5_3
                = Point(point7.x ,point7.y)
        val transformPointPartThree_5_4
                = Point(point8.x ,point8.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_5_1, transformPointPartThree_5_2, transformPointPartThree_5_3, transformPointPartThree_5_4)
        return paperResult
    }

    /**
     * Strip six runs from point16 and point7 to point15 and point6.
     */
    fun cropPartThree_6Image(
        image: Mat,
        point16: AnchorPoint,
        point15: AnchorPoint,
        point6: AnchorPoint,
        point7: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_6_1
                = Point(point16.x ,point16.y)
        val transformPointPartThree_6_2
                = Point(point15.x ,point15.y)
        val transformPointPartThree_6_3
                = Point(point6.x ,point6.y)
        val transformPointPartThree_6_4
                = Point(point7.x ,point7.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_6_1, transformPointPartThree_6_2, transformPointPartThree_6_3, transformPointPartThree_6_4)
        return paperResult
    }

    /**
     * Strip seven runs from point15 and point6 to point14 and point5.
     */
    fun cropPartThree_7Image(
        image: Mat,
        point15: AnchorPoint,
        point14: AnchorPoint,
        point5: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_7_1
                = Point(point15.x ,point15.y)
        val transformPointPartThree_7_2
                = Point(point14.x ,point14.y)
        val transformPointPartThree_7_3
                = Point(point5.x ,point5.y)
        val transformPointPartThree_7_4
                = Point(point6.x ,point6.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_7_1, transformPointPartThree_7_2, transformPointPartThree_7_3, transformPointPartThree_7_4)
        return paperResult
    }

    /**
     * Strip eight runs from point14 and point5 to point13 and point4.
     */
    fun cropPartThree_8Image(
        image: Mat,
        point14: AnchorPoint,
        point13: AnchorPoint,
        point4: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_8_1
                = Point(point14.x ,point14.y)
        val transformPointPartThree_8_2
                = Point(point13.x ,point13.y)
        val transformPointPartThree_8_3
                = Point(point4.x ,point4.y)
        val transformPointPartThree_8_4
                = Point(point5.x ,point5.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_8_1, transformPointPartThree_8_2, transformPointPartThree_8_3, transformPointPartThree_8_4)
        return paperResult
    }

    /**
     * Strip nine runs from point13 and point4 to point12 and point3. Those two points are the
     * inner edge of the last strip.
     */
    fun cropPartThree_9Image(
        image: Mat,
        point13: AnchorPoint,
        point12: AnchorPoint,
        point3: AnchorPoint,
        point4: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_9_1
                = Point(point13.x ,point13.y)
        val transformPointPartThree_9_2
                = Point(point12.x ,point12.y)
        val transformPointPartThree_9_3
                = Point(point3.x ,point3.y)
        val transformPointPartThree_9_4
                = Point(point4.x ,point4.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_9_1, transformPointPartThree_9_2, transformPointPartThree_9_3, transformPointPartThree_9_4)
        return paperResult
    }

    /**
     * The last strip mirrors strip one. Its inner corners point12 and point3 are used whole, and
     * its outer corners are built from mixed coordinates.
     */
    fun cropPartThree_10Image(
        image: Mat,
        point12: AnchorPoint,
        point21: AnchorPoint,
        point1: AnchorPoint,
        point3: AnchorPoint
    ): PerspectiveTransformResult {
        val transformPointPartThree_10_1
                = Point(point12.x ,point12.y)
        // The outer corner uses point21's x with point12's y. For example, point12 = (900, 505)
        // and point21 = (1050, 495) give (1050, 505).
        val transformPointPartThree_10_2
                = Point(point21.x ,point12.y)
        // The second-row outer corner uses point1's x with point3's y, so that edge matches
        // point3's height.
        val transformPointPartThree_10_3
                = Point(point1.x ,point3.y)
        val transformPointPartThree_10_4
                = Point(point3.x ,point3.y)

        val perspectiveTransformPaper = PerspectiveTransformPaperQM2025OTTLN()
        val paperResult = perspectiveTransformPaper.getPerspectiveTransformPaper(image, transformPointPartThree_10_1, transformPointPartThree_10_2, transformPointPartThree_10_3, transformPointPartThree_10_4)
        return paperResult
    }
}
