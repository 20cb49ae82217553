/*
 * Cuts a sheet image into its regions by choosing four corners from numbered anchor points. The
 * corners are passed in top-left, top-right, bottom-right, bottom-left order to a new
 * PerspectiveTransformPaperQM6Horizon2025 on every call, which returns the warped region as a
 * PerspectiveTransformResult. Neighbouring regions reuse the same anchors for their shared edge.
 * Part two runs along anchors 1–4 over 8–11, and part three runs along 6–11 over 15–20. The last
 * region in each of these rows stretches to the image's right edge. The methods keep no state
 * between calls and can be called in any order.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageQM6Horizon2025 {
    val gradeUtils2025 = GradeUtilsQMHorizon2025

    /**
     * The left side is the image border at x = 0, held level with point12.y on top and point13.y
     * below, while the right side runs from point12 to point13.
     */
    fun cropQuizCodeImage2025(
        image: Mat,
        point12: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        val point1 = Point(0.0, point12.y)  // Left edge at point12 y
        val point2 = Point(point12.x, point12.y)  // Use point12 x, point12 y
        val point3 = Point(point13.x, point13.y)  // Use point13 x, point13 y
        val point4 = Point(0.0, point13.y) // Left edge at point13 y

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    /**
     * Top and bottom edges are forced level, using point12.y for both top corners and point13.y
     * for both bottom ones, while the right side takes x from point5 and point14. Anchors point12
     * (100, 50), point5 (400, 60), point14 (410, 300) and point13 (95, 310) give corners (100,50),
     * (400,50), (410,310), (95,310).
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point12: AnchorPoint,
        point5: AnchorPoint,
        point14: AnchorPoint,
        point13: AnchorPoint
    ): PerspectiveTransformResult {
        val point1 = Point(point12.x, point12.y)  // top-left corner
        val point2 = Point(point5.x, point12.y)  // top-right corner
        val point3 = Point(point14.x, point13.y)  // bottom-right corner
        val point4 = Point(point13.x, point13.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    /**
     * All four corners are the anchors themselves, so this region can be any quadrilateral between
     * point5–point6 on top and point14–point15 below.
     */
    fun cropPartOne_1_12Image(
        image: Mat,
        point5: AnchorPoint,
        point6: AnchorPoint,
        point15: AnchorPoint,
        point14: AnchorPoint,
    ): PerspectiveTransformResult {
        val point1 = Point(point5.x, point5.y)  // top-left corner
        val point2 = Point(point6.x, point6.y)  // top-right corner
        val point3 = Point(point15.x, point15.y)  // bottom-right corner
        val point4 = Point(point14.x, point14.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    /**
     * Its right edge, point2 to point9, is the left edge of cropPartTwo_2Image, so adjacent
     * part-two crops meet without a gap or overlap.
     */
    fun cropPartTwo_1Image(
        image: Mat,
        point1: AnchorPoint,
        point2: AnchorPoint,
        point9: AnchorPoint,
        point8: AnchorPoint,
    ): PerspectiveTransformResult {
        val topLeft = Point(point1.x, point1.y)  // top-left corner
        val topRight = Point(point2.x, point2.y)  // top-right corner
        val bottomRight = Point(point9.x, point9.y)  // bottom-right corner
        val bottomLeft = Point(point8.x, point8.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
    }

    /**
     * Middle part-two region, point2–point3 over point9–point10, sharing its side edges with the
     * first and third regions.
     */
    fun cropPartTwo_2Image(
        image: Mat,
        point2: AnchorPoint,
        point3: AnchorPoint,
        point10: AnchorPoint,
        point9: AnchorPoint,
    ): PerspectiveTransformResult {
        val topLeft = Point(point2.x, point2.y)  // top-left corner
        val topRight = Point(point3.x, point3.y)  // top-right corner
        val bottomRight = Point(point10.x, point10.y)  // bottom-right corner
        val bottomLeft = Point(point9.x, point9.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
    }

    /**
     * Third part-two region, whose right edge, point4 to point11, starts cropPartTwo_4Image.
     */
    fun cropPartTwo_3Image(
        image: Mat,
        point3: AnchorPoint,
        point4: AnchorPoint,
        point11: AnchorPoint,
        point10: AnchorPoint,
    ): PerspectiveTransformResult {
        val topLeft = Point(point3.x, point3.y)  // top-left corner
        val topRight = Point(point4.x, point4.y)  // top-right corner
        val bottomRight = Point(point11.x, point11.y)  // bottom-right corner
        val bottomLeft = Point(point10.x, point10.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
    }

    /**
     * With only two anchors, the right side is the image border at x = image.width(), held level
     * with point4.y and point11.y. For a 1000-pixel-wide image with point4 (820, 40) and point11
     * (815, 400), the corners are (820,40), (1000,40), (1000,400), (815,400).
     */
    fun cropPartTwo_4Image(
        image: Mat,
        point4: AnchorPoint,
        point11: AnchorPoint,
    ): PerspectiveTransformResult {
        val topLeft = Point(point4.x, point4.y)  // top-left corner
        val topRight = Point(image.width().toDouble(), point4.y)  // top-right corner
        val bottomRight = Point(image.width().toDouble(), point11.y)  // bottom-right corner
        val bottomLeft = Point(point11.x, point11.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
    }

    /**
     * Begins part three's chain of six regions; each later region takes this one's right pair of
     * anchors as its left pair.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point6: AnchorPoint,
        point7: AnchorPoint,
        point16: AnchorPoint,
        point15: AnchorPoint,
    ): PerspectiveTransformResult {
        val point1 = Point(point6.x, point6.y)  // top-left corner
        val point2 = Point(point7.x, point7.y)  // top-right corner
        val point3 = Point(point16.x, point16.y)  // bottom-right corner
        val point4 = Point(point15.x, point15.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    fun cropPartThree_2Image(
        image: Mat,
        point7: AnchorPoint,
        point8: AnchorPoint,
        point17: AnchorPoint,
        point16: AnchorPoint,
    ): PerspectiveTransformResult {
        // Top corners point7 and point8 make this the region just left of those lying under part
        // two, since point8 is cropPartTwo_1Image's bottom-left anchor.
        val point1 = Point(point7.x, point7.y)  // top-left corner
        val point2 = Point(point8.x, point8.y)  // top-right corner
        val point3 = Point(point17.x, point17.y)  // bottom-right corner
        val point4 = Point(point16.x, point16.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    fun cropPartThree_3Image(
        image: Mat,
        point8: AnchorPoint,
        point9: AnchorPoint,
        point18: AnchorPoint,
        point17: AnchorPoint,
    ): PerspectiveTransformResult {
        // Top corners point8 and point9 are the bottom corners of cropPartTwo_1Image, so this
        // region sits directly below it.
        val point1 = Point(point8.x, point8.y)  // top-left corner
        val point2 = Point(point9.x, point9.y)  // top-right corner
        val point3 = Point(point18.x, point18.y)  // bottom-right corner
        val point4 = Point(point17.x, point17.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    fun cropPartThree_4Image(
        image: Mat,
        point9: AnchorPoint,
        point10: AnchorPoint,
        point19: AnchorPoint,
        point18: AnchorPoint,
    ): PerspectiveTransformResult {
        // Its top edge, point9 to point10, is the bottom edge of cropPartTwo_2Image.
        val point1 = Point(point9.x, point9.y)  // top-left corner
        val point2 = Point(point10.x, point10.y)  // top-right corner
        val point3 = Point(point19.x, point19.y)  // bottom-right corner
        val point4 = Point(point18.x, point18.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    fun cropPartThree_5Image(
        image: Mat,
        point10: AnchorPoint,
        point11: AnchorPoint,
        point20: AnchorPoint,
        point19: AnchorPoint,
    ): PerspectiveTransformResult {
        // Its top edge, point10 to point11, is the bottom edge of cropPartTwo_3Image.
        val point1 = Point(point10.x, point10.y)  // top-left corner
        val point2 = Point(point11.x, point11.y)  // top-right corner
        val point3 = Point(point20.x, point20.y)  // bottom-right corner
        val point4 = Point(point19.x, point19.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }

    fun cropPartThree_6Image(
        image: Mat,
        point11: AnchorPoint,
        point20: AnchorPoint,
    ): PerspectiveTransformResult {
        // Mirrors cropPartTwo_4Image one row lower: point11 and point20 give the left side, and
        // the right side is the image border at their y values, directly beneath that crop.
        val point1 = Point(point11.x, point11.y)  // top-left corner
        val point2 = Point(image.width().toDouble(), point11.y)  // top-right corner
        val point3 = Point(image.width().toDouble(), point20.y)  // bottom-right corner
        val point4 = Point(point20.x, point20.y)   // bottom-left corner

        return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(
            image,
            point1,
            point2,
            point3,
            point4
        )
    }
}
