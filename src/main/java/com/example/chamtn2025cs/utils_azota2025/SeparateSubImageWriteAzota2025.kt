/*
 * Cuts an image into quadrilateral sub-regions, each bounded by numbered anchor points, and hands
 * each region to PerspectiveTransformPaperAzota2025 for a perspective crop. Every method builds
 * its corners in the same order, top-left, top-right, bottom-right, bottom-left, and passes them
 * with the image unchanged, so the anchors the caller picks alone decide the region. Where an
 * anchor is missing, a corner is made by taking the x of one anchor and the y of another, or by
 * using the image width as the right edge. Neighbouring regions reuse the same anchors and so
 * share edges: point20 and point21 close the cropPartOne_1_12Image region and open the
 * cropPartOne_13_24Image region. Each crop creates its own transformer.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * No method reads or writes a field, so the crop methods can be called in any order and any number
 * of times on one instance.
 */
class SeparateSubImageWriteAzota2025 {
    val gradeUtils2025 = GradeUtilsAzota2025

    /**
     * The right edge is the image border rather than an anchor: top-right is at image.width() on
     * point3's height and bottom-right at image.width() on point6's height. With width 1000,
     * point3 at (600, 50) and point6 at (620, 300), the corners are (600,50), (1000,50),
     * (1000,300), (620,300).
     */
    fun cropQuizCodeImage2025(
        image: Mat,
        point3: AnchorPoint,
        point6: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point3.x, point3.y)
        val topRight: Point = Point(image.width().toDouble(), point3.y)
        val bottomRight: Point = Point(image.width().toDouble(), point6.y)
        val bottomLeft: Point = Point(point6.x, point6.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * All four corners come straight from anchors, so the crop follows any tilt between them; the
     * parameters are positional, so passing point5 and point6 in swapped places changes which
     * corner each becomes.
     */
    fun cropStudentCodeImage2025(
        image: Mat,
        point2: AnchorPoint,
        point3: AnchorPoint,
        point6: AnchorPoint,
        point5: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point2.x, point2.y)
        val topRight: Point = Point(point3.x, point3.y)
        val bottomRight: Point = Point(point6.x, point6.y)
        val bottomLeft: Point = Point(point5.x, point5.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * The bottom edge from point20 to point21 is the same edge that cropPartOne_13_24Image uses as
     * its top.
     */
    fun cropPartOne_1_12Image(
        image: Mat,
        point7: AnchorPoint,
        point8: AnchorPoint,
        point21: AnchorPoint,
        point20: AnchorPoint
    ):  PerspectiveTransformResult{
        val topLeft: Point = Point(point7.x, point7.y)
        val topRight: Point = Point(point8.x, point8.y)
        val bottomRight: Point = Point(point21.x, point21.y)
        val bottomLeft: Point = Point(point20.x, point20.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * Only three anchors are given, so bottom-right is made at point21's x and point27's y:
     * point21 at (900, 400) and point27 at (100, 700) give (900, 700), a vertical right edge
     * straight down from point21.
     */
    fun cropPartOne_13_24Image(
        image: Mat,
        point20: AnchorPoint,
        point21: AnchorPoint,
        point27: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point20.x, point20.y)
        val topRight: Point = Point(point21.x, point21.y)
        val bottomRight: Point = Point(point21.x, point27.y)
        val bottomLeft: Point = Point(point27.x, point27.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * Both right-hand corners take point21.x, so the right edge is vertical at that x. Top-right
     * also takes point27's y, which makes the top edge horizontal: point27 at (100, 700) and
     * point21 at (900, 400) give top-right (900, 700).
     */
    fun cropPartOne_25_36Image(
        image: Mat,
        point27: AnchorPoint,
        point21: AnchorPoint,
        point28: AnchorPoint
    ): PerspectiveTransformResult{
    val topLeft: Point = Point(point27.x, point27.y)
    val topRight: Point = Point(point21.x, point27.y)
    val bottomRight: Point = Point(point21.x, point28.y)
    val bottomLeft: Point = Point(point28.x, point28.y)
    return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
        topLeft , topRight , bottomRight , bottomLeft )
}

    /**
     * The right edge from point9 to point15 is the left edge of cropPartTwo_2Image, so the two
     * crops meet without a gap.
     */
    fun cropPartTwo_1Image(
        image: Mat,
        point8: AnchorPoint,
        point9: AnchorPoint,
        point15: AnchorPoint,
        point14: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point8.x, point8.y)
        val topRight: Point = Point(point9.x, point9.y)
        val bottomRight: Point = Point(point15.x, point15.y)
        val bottomLeft: Point = Point(point14.x, point14.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * The left edge reuses point9 and point15 from cropPartTwo_1Image; the right edge from point10
     * to point16 becomes the left edge of cropPartTwo_3Image.
     */
    fun cropPartTwo_2Image(
        image: Mat,
        point9: AnchorPoint,
        point10: AnchorPoint,
        point16: AnchorPoint,
        point15: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point9.x, point9.y)
        val topRight: Point = Point(point10.x, point10.y)
        val bottomRight: Point = Point(point16.x, point16.y)
        val bottomLeft: Point = Point(point15.x, point15.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * Bottom-right is made at point11's x and point16's y, so the right edge drops vertically from
     * point11.
     */
    fun cropPartTwo_3Image(
        image: Mat,
        point10: AnchorPoint,
        point11: AnchorPoint,
        point16: AnchorPoint,
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point10.x, point10.y)
        val topRight: Point = Point(point11.x, point11.y)
        val bottomRight: Point = Point(point11.x, point16.y)
        val bottomLeft: Point = Point(point16.x, point16.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * The right edge from point18 to point22 is shared with cropPartTwo_5Image, whose left side
     * uses the same two anchors.
     */
    fun cropPartTwo_4Image(
        image: Mat,
        point17: AnchorPoint,
        point18: AnchorPoint,
        point22: AnchorPoint,
        point21: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point17.x, point17.y)
        val topRight: Point = Point(point18.x, point18.y)
        val bottomRight: Point = Point(point22.x, point22.y)
        val bottomLeft: Point = Point(point21.x, point21.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    fun cropPartTwo_5Image(
        image: Mat,
        point18: AnchorPoint,
        point19: AnchorPoint,
        point23: AnchorPoint,
        point22: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point18.x, point18.y)
        val topRight: Point = Point(point19.x, point19.y)
        val bottomRight: Point = Point(point23.x, point23.y)
        val bottomLeft: Point = Point(point22.x, point22.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * Top-right is made at point24's x and point19's y, so the top edge is horizontal at point19's
     * height and the right edge vertical at point24's x.
     */
    fun cropPartTwo_6Image(
        image: Mat,
        point19: AnchorPoint,
        point24: AnchorPoint,
        point23: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point19.x, point19.y)
        val topRight: Point = Point(point24.x, point19.y)
        val bottomRight: Point = Point(point24.x, point24.y)
        val bottomLeft: Point = Point(point23.x, point23.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * point24 is the bottom-left here and the bottom-right of cropPartTwo_6Image, which ties the
     * two regions together at that corner.
     */
    fun cropPartThree_1Image(
        image: Mat,
        point11: AnchorPoint,
        point12: AnchorPoint,
        point25: AnchorPoint,
        point24: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point11.x, point11.y)
        val topRight: Point = Point(point12.x, point12.y)
        val bottomRight: Point = Point(point25.x, point25.y)
        val bottomLeft: Point = Point(point24.x, point24.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    fun cropPartThree_2Image(
        image: Mat,
        point12: AnchorPoint,
        point13: AnchorPoint,
        point26: AnchorPoint,
        point25: AnchorPoint
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point12.x, point12.y)
        val topRight: Point = Point(point13.x, point13.y)
        val bottomRight: Point = Point(point26.x, point26.y)
        val bottomLeft: Point = Point(point25.x, point25.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }

    /**
     * As in cropQuizCodeImage2025, the right edge is the image border, taken at point13's height
     * for the top and point26's height for the bottom.
     */
    fun cropPartThree_3Image(
        image: Mat,
        point13: AnchorPoint,
        point26: AnchorPoint,
    ): PerspectiveTransformResult{
        val topLeft: Point = Point(point13.x, point13.y)
        val topRight: Point = Point(image.width().toDouble(), point13.y)
        val bottomRight: Point = Point(image.width().toDouble(), point26.y)
        val bottomLeft: Point = Point(point26.x, point26.y)
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image,
            topLeft , topRight , bottomRight , bottomLeft )
    }


}
