package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

/**
 * Each method maps anchor points onto four corners and warps that region, so every call depends on
 * the anchors being detected in the positions their numbers imply.
 */
class SeparateSubImageQM7Horizon2025 {
    /**
     * This holds a reference to GradeUtilsQMHorizon2025 but none of the crop methods below use it.
     */
    val gradeUtils2025 = GradeUtilsQMHorizon2025
    fun cropQuizCodeImage2025(
        image: Mat,
        point12: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(0.0, point12.y)
        // Top-right takes point12 as it is, so the top edge is horizontal at point12.y; if point12
        // is wrongly detected, the region grows or shrinks from the border.
        val tr = org.opencv.core.Point(point12.x, point12.y)
        val br = org.opencv.core.Point(point13.x, point13.y)
        val bl = org.opencv.core.Point(0.0, point13.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropStudentCodeImage2025(
        image: Mat,
        point12: AnchorPoint,
        point5: AnchorPoint,
        point14: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point12.x, point12.y)
        // Only point5's x is used here; the top edge stays level at point12.y, which ignores any
        // vertical skew between point12 and point5.
        val tr = org.opencv.core.Point(point5.x, point12.y)
        // Bottom-right mixes point14's x with point13's y, so the bottom edge is level at
        // point13.y no matter where point14 sits vertically.
        val br = org.opencv.core.Point(point14.x, point13.y)
        val bl = org.opencv.core.Point(point13.x, point13.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartOne_1_9Image(
        image: Mat,
        point5: AnchorPoint,
        point6: AnchorPoint,
        point21: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point5.x, point5.y)
        // The top edge is forced level at point5.y, and point6 only supplies the right boundary.
        val tr = org.opencv.core.Point(point6.x, point5.y)
        // The right edge is vertical at point6.x and meets the bottom at point21's row.
        val br = org.opencv.core.Point(point6.x, point21.y)
        // point21 is the boundary shared with the next section, cropPartOne_10_18Image, which uses
        // it as its top-left corner.
        val bl = org.opencv.core.Point(point21.x, point21.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartOne_10_18Image(
        image: Mat,
        point21: AnchorPoint,
        point6: AnchorPoint,
        point15: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point21.x, point21.y)
        // The top edge is forced level at point21.y; point6 again sets the right boundary, so this
        // section lines up under cropPartOne_1_9Image.
        val tr = org.opencv.core.Point(point6.x, point21.y)
        val br = org.opencv.core.Point(point15.x, point15.y)
        val bl = org.opencv.core.Point(point14.x, point14.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The four sections of part two tile left to right and share edges: point2/point9,
     * point3/point10 and point4/point11 end one section and start the next.
     */
    fun cropPartTwo_1Image(
        image: Mat,
        point1: AnchorPoint,
        point2: AnchorPoint,
        point9: AnchorPoint,
        point8: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point1.x, point1.y)
        // Unlike the code sections, all four corners here are real anchors, so a tilted sheet is
        // straightened instead of clipped to level edges.
        val tr = org.opencv.core.Point(point2.x, point2.y)
        val br = org.opencv.core.Point(point9.x, point9.y)
        val bl = org.opencv.core.Point(point8.x, point8.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartTwo_2Image(
        image: Mat,
        point2: AnchorPoint,
        point3: AnchorPoint,
        point10: AnchorPoint,
        point9: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point2.x, point2.y)
        val tr = org.opencv.core.Point(point3.x, point3.y)
        val br = org.opencv.core.Point(point10.x, point10.y)
        val bl = org.opencv.core.Point(point9.x, point9.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartTwo_3Image(
        image: Mat,
        point3: AnchorPoint,
        point4: AnchorPoint,
        point11: AnchorPoint,
        point10: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point3.x, point3.y)
        val tr = org.opencv.core.Point(point4.x, point4.y)
        val br = org.opencv.core.Point(point11.x, point11.y)
        val bl = org.opencv.core.Point(point10.x, point10.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartTwo_4Image(
        image: Mat,
        point4: AnchorPoint,
        point11: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point4.x, point4.y)
        // The rightmost section has no anchor on its right, so the image width (the column just
        // past the last pixel) closes it at the right border.
        val tr = org.opencv.core.Point(image.width().toDouble(), point4.y)
        // The right edge runs straight down at image width, while the left edge follows the point4
        // to point11 line.
        val br = org.opencv.core.Point(image.width().toDouble(), point11.y)
        val bl = org.opencv.core.Point(point11.x, point11.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Part three uses six sections that tile along the anchor pairs 6/15 through 11/20, each
     * sharing its left edge with the previous section's right edge.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point6: AnchorPoint,
        point7: AnchorPoint,
        point16: AnchorPoint,
        point15: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point6.x, point6.y)
        val tr = org.opencv.core.Point(point7.x, point7.y)
        val br = org.opencv.core.Point(point16.x, point16.y)
        val bl = org.opencv.core.Point(point15.x, point15.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartThree_2Image(
        image: Mat,
        point7: AnchorPoint,
        point8: AnchorPoint,
        point17: AnchorPoint,
        point16: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point7.x, point7.y)
        val tr = org.opencv.core.Point(point8.x, point8.y)
        val br = org.opencv.core.Point(point17.x, point17.y)
        val bl = org.opencv.core.Point(point16.x, point16.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartThree_3Image(
        image: Mat,
        point8: AnchorPoint,
        point9: AnchorPoint,
        point18: AnchorPoint,
        point17: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point8.x, point8.y)
        val tr = org.opencv.core.Point(point9.x, point9.y)
        val br = org.opencv.core.Point(point18.x, point18.y)
        val bl = org.opencv.core.Point(point17.x, point17.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartThree_4Image(
        image: Mat,
        point9: AnchorPoint,
        point10: AnchorPoint,
        point19: AnchorPoint,
        point18: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point9.x, point9.y)
        val tr = org.opencv.core.Point(point10.x, point10.y)
        val br = org.opencv.core.Point(point19.x, point19.y)
        val bl = org.opencv.core.Point(point18.x, point18.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartThree_5Image(
        image: Mat,
        point10: AnchorPoint,
        point11: AnchorPoint,
        point20: AnchorPoint,
        point19: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point10.x, point10.y)
        val tr = org.opencv.core.Point(point11.x, point11.y)
        val br = org.opencv.core.Point(point20.x, point20.y)
        val bl = org.opencv.core.Point(point19.x, point19.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    fun cropPartThree_6Image(
        image: Mat,
        point11: AnchorPoint,
        point20: AnchorPoint
    ): PerspectiveTransformResult {
        // Get perspective transformation results
        val tl = org.opencv.core.Point(point11.x, point11.y)
        // As in cropPartTwo_4Image, the last section runs to the right border of the image,
        // between the rows of point11 and point20.
        val tr = org.opencv.core.Point(image.width().toDouble(), point11.y)
        val br = org.opencv.core.Point(image.width().toDouble(), point20.y)
        val bl = org.opencv.core.Point(point20.x, point20.y)
        // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }
}
