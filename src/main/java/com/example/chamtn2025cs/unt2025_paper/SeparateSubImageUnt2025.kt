/*
 * Cuts the answer sheet into its sub-regions. Each method picks four corners from numbered anchor
 * points and hands them to a new PerspectiveTransformPaperUnt2025 in top-left, top-right,
 * bottom-right, bottom-left order. Neighbouring regions share anchors, so the right edge of one
 * block is the left edge of the next, and the bottom of part one is the top of part two. Where a
 * method takes only three anchors, the missing corners borrow x from one anchor and y from
 * another, which gives edges parallel to the image axes.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageUnt2025 {
     val gradeUtils2025 = GradeUtilsUnt2025
    /**
     * Builds an axis-aligned box with x from point22 (left) and point24 (right) and y from point22
     * (top) and point18 (bottom). With point22 (500,50), point24 (900,40) and point18 (510,300),
     * the corners are (500,50), (900,50), (900,300), (500,300).
     */
    fun cropQuizCodeImage2025(image: Mat, point22: AnchorPoint, point24: AnchorPoint, point18: AnchorPoint): PerspectiveTransformResult {
        // ⚡ Chuyển về Point chuẩn OpenCV
        val tl = org.opencv.core.Point(point22.x.toDouble(), point22.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point24.x.toDouble(), point22.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point24.x.toDouble(), point18.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point22.x.toDouble(), point18.y.toDouble())
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The top edge runs through the actual positions of point23 and point22, while the bottom is
     * the horizontal line at point18's y. The right edge sits at point22's x, the same x the
     * quiz-code box uses as its left edge.
     */
    fun cropStudentCodeImage2025(image: Mat, point23: AnchorPoint, point22: AnchorPoint, point18: AnchorPoint) : PerspectiveTransformResult{
        // ⚡ Chuyển về Point chuẩn OpenCV
        val tl = org.opencv.core.Point(point23.x.toDouble(), point23.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point22.x.toDouble(), point22.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point22.x.toDouble(), point18.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point23.x.toDouble(), point18.y.toDouble())
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * All four corners are the anchors as given, so this block follows any tilt between them; its
     * right edge point20–point16 is the left edge of the 11–20 block.
     */
    fun cropPartOne_1_10Image(image: Mat, point21: AnchorPoint, point20: AnchorPoint, point16: AnchorPoint, point17: AnchorPoint) : PerspectiveTransformResult{
        // ⚡ Chuyển về Point chuẩn OpenCV
        val tl = org.opencv.core.Point(point21.x.toDouble(), point21.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point20.x.toDouble(), point20.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point16.x.toDouble(), point16.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point17.x.toDouble(), point17.y.toDouble())
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Sits one block to the right of the 1–10 block: point20 and point16 form its left edge, and
     * point19 and point15 form the right edge it shares with the 21–30 block.
     */
    fun cropPartOne_11_20Image(image: Mat, point20: AnchorPoint, point19: AnchorPoint, point15: AnchorPoint, point16: AnchorPoint) : PerspectiveTransformResult{
        // ⚡ Chuyển về Point chuẩn OpenCV
        val tl = org.opencv.core.Point(point20.x.toDouble(), point20.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point19.x.toDouble(), point19.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point15.x.toDouble(), point15.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point16.x.toDouble(), point16.y.toDouble())
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Third block, again taken from four real anchors; point18 and point14 form its right edge,
     * which the 31–40 block reuses as its left edge.
     */
    fun cropPartOne_21_30Image(image: Mat, point19: AnchorPoint, point18: AnchorPoint, point14: AnchorPoint, point15: AnchorPoint) : PerspectiveTransformResult{
        // ⚡ Chuyển về Point chuẩn OpenCV
        val tl = org.opencv.core.Point(point19.x.toDouble(), point19.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point18.x.toDouble(), point18.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point14.x.toDouble(), point14.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point15.x.toDouble(), point15.y.toDouble())
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The left corners are point18 and point14 as found; the right edge is vertical at point24's x
     * and runs from point18's y down to point14's y.
     */
    fun cropPartOne_31_40Image(image: Mat, point18: AnchorPoint, point24: AnchorPoint, point14: AnchorPoint): PerspectiveTransformResult {
        val tl = org.opencv.core.Point(point18.x.toDouble(), point18.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point24.x.toDouble(), point18.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point24.x.toDouble(), point14.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point14.x.toDouble(), point14.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The top edge point17–point16 is the bottom edge of the 1–10 block. The bottom-right corner
     * combines point16's x with point13's y, while the bottom-left is point13 itself.
     */
    fun cropPartTwo_1_2Image(image: Mat, point17: AnchorPoint, point16: AnchorPoint, point13: AnchorPoint) : PerspectiveTransformResult {
        val tl = org.opencv.core.Point(point17.x.toDouble(), point17.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point16.x.toDouble(), point16.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point16.x.toDouble(), point13.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point13.x.toDouble(), point13.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The top corners are point16 and point15. Both bottom corners sit at point11's y and keep the
     * x of the anchor above them, so the sides are vertical.
     */
    fun cropPartTwo_3_4Image(image: Mat, point16: AnchorPoint, point15: AnchorPoint, point11: AnchorPoint) : PerspectiveTransformResult {
        val tl = org.opencv.core.Point(point16.x.toDouble(), point16.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point15.x.toDouble(), point15.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point15.x.toDouble(), point11.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point16.x.toDouble(), point11.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The top corners are point15 and point14; the bottom corners take point9's y with the x of
     * point15 and point14 respectively.
     */
    fun cropPartTwo_5_6Image(image: Mat, point15: AnchorPoint, point14: AnchorPoint, point9: AnchorPoint): PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point15.x.toDouble(), point15.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point14.x.toDouble(), point14.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point14.x.toDouble(), point9.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point15.x.toDouble(), point9.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Only the top-left is a real anchor; the other corners mix point1's x with the y of point14
     * and point8, and the left side is vertical at point14's x.
     */
    fun cropPartTwo_7_8Image(image: Mat, point14: AnchorPoint, point1: AnchorPoint, point8: AnchorPoint) : PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point14.x.toDouble(), point14.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point1.x.toDouble(), point14.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point1.x.toDouble(), point8.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point14.x.toDouble(), point8.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The top corners point13 and point12 and the bottom-right point6 are used directly; the
     * bottom-left takes point13's x and point6's y.
     */
    fun cropPartThree_1Image(image: Mat, point13: AnchorPoint, point12: AnchorPoint, point6: AnchorPoint) : PerspectiveTransformResult {
        val tl = org.opencv.core.Point(point13.x.toDouble(), point13.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point12.x.toDouble(), point12.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point6.x.toDouble(), point6.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point13.x.toDouble(), point6.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Takes four anchors directly; point12–point6 is shared with the first part-three region and
     * point11–point5 with the third.
     */
    fun cropPartThree_2Image(image: Mat, point12: AnchorPoint, point11: AnchorPoint, point5: AnchorPoint, point6: AnchorPoint) : PerspectiveTransformResult {
        val tl = org.opencv.core.Point(point12.x.toDouble(), point12.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point11.x.toDouble(), point11.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point5.x.toDouble(), point5.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point6.x.toDouble(), point6.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * Four real anchors again, moved one column to the right; point10 and point4 form the edge
     * shared with the fourth region.
     */
    fun cropPartThree_3Image(image: Mat, point11: AnchorPoint, point10: AnchorPoint, point4: AnchorPoint, point5: AnchorPoint) : PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point11.x.toDouble(), point11.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point10.x.toDouble(), point10.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point4.x.toDouble(), point4.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point5.x.toDouble(), point5.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The corners are point10, point9, point3 and point4, so point9–point3 becomes the left edge
     * of the fifth region.
     */
    fun cropPartThree_4Image(image: Mat, point10: AnchorPoint, point9: AnchorPoint, point3: AnchorPoint, point4: AnchorPoint) : PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point10.x.toDouble(), point10.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point9.x.toDouble(), point9.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point3.x.toDouble(), point3.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point4.x.toDouble(), point4.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The corners are point9, point8, point2 and point3; point8–point2 is reused as the left edge
     * of the last region.
     */
    fun cropPartThree_5Image(image: Mat, point9: AnchorPoint, point8: AnchorPoint, point2: AnchorPoint, point3: AnchorPoint) : PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point9.x.toDouble(), point9.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point8.x.toDouble(), point8.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point2.x.toDouble(), point2.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point3.x.toDouble(), point3.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

    /**
     * The left corners are point8 and point2 as found; the right edge is vertical at point1's x
     * and runs from point8's y to point2's y.
     */
    fun cropPartThree_6Image(image: Mat, point8: AnchorPoint, point1: AnchorPoint, point2: AnchorPoint) : PerspectiveTransformResult{
        val tl = org.opencv.core.Point(point8.x.toDouble(), point8.y.toDouble()) // Top-left
        val tr = org.opencv.core.Point(point1.x.toDouble(), point8.y.toDouble()) // Top-right
        val br = org.opencv.core.Point(point1.x.toDouble(), point2.y.toDouble()) // Bottom-right
        val bl = org.opencv.core.Point(point2.x.toDouble(), point2.y.toDouble()) // Bottom-left
        return PerspectiveTransformPaperUnt2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
    }

}
