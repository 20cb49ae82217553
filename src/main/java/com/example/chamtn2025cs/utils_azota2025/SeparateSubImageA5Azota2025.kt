/*
 * Cuts a sheet image into region crops by handing four corners to a perspective-warp helper. Each
 * method turns its AnchorPoint arguments into OpenCV Points and passes them clockwise from
 * top-left to a new PerspectiveTransformPaperAzota2025, then returns that helper's
 * PerspectiveTransformResult unchanged. Anchors are numbered in rows, and neighbouring crops share
 * an edge: the top-right and bottom-right anchors of one crop are the top-left and bottom-left
 * anchors of the next. The last crop of each part has no anchor on its right, so its right edge is
 * pinned to the image width. The methods keep no state between calls, so they can run in any order
 * on the same image.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImageA5Azota2025 {
    val gradeUtils2025 = GradeUtilsAzota2025
    //Quiz Code
    fun cropQuizCodeImage2025(image: Mat, point2: AnchorPoint, point3: AnchorPoint, point9: AnchorPoint, point8: AnchorPoint): PerspectiveTransformResult {
        // Corner roles come from argument position, not from anchor numbers, so the caller must
        // pass anchors 2, 3, 9, 8 in that order; any other order reaches the warp helper as
        // different corners. Coordinates become Double because OpenCV Point stores double
        // coordinates.
        val topLeftPoint = Point(point2.x.toDouble(), point2.y.toDouble())
        val topRightPoint = Point(point3.x.toDouble(), point3.y.toDouble())
        val bottomRightPoint = Point(point9.x.toDouble(), point9.y.toDouble())
        val bottomLeftPoint = Point(point8.x.toDouble(), point8.y.toDouble())
        // A new helper is built on every call, so nothing carries over from one region to the
        // next.
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropStudentCodeImage2025(image: Mat, point1: AnchorPoint, point2: AnchorPoint, point8: AnchorPoint, point7: AnchorPoint): PerspectiveTransformResult {
        // The right edge here (anchors 2 to 8) is the left edge of the quiz code crop, so the two
        // crops meet along the same line when both get the same anchor values.
        val topLeftPoint = Point(point1.x.toDouble(), point1.y.toDouble())
        val topRightPoint = Point(point2.x.toDouble(), point2.y.toDouble())
        val bottomRightPoint = Point(point8.x.toDouble(), point8.y.toDouble())
        val bottomLeftPoint = Point(point7.x.toDouble(), point7.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    //part one
    fun cropPartOne_1_10Image(image: Mat, point3: AnchorPoint, point4: AnchorPoint, point10: AnchorPoint, point9: AnchorPoint): PerspectiveTransformResult {
        // The quiz code crop's right edge (anchors 3 to 9) becomes this crop's left edge, and the
        // part one crops then step right one anchor pair at a time: 3-4, 4-5, 5-6 on top over
        // 9-10, 10-11, 11-12 below.
        val topLeftPoint = Point(point3.x.toDouble(), point3.y.toDouble())
        val topRightPoint = Point(point4.x.toDouble(), point4.y.toDouble())
        val bottomRightPoint = Point(point10.x.toDouble(), point10.y.toDouble())
        val bottomLeftPoint = Point(point9.x.toDouble(), point9.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartOne_11_20Image(image: Mat, point4: AnchorPoint, point5: AnchorPoint, point11: AnchorPoint, point10: AnchorPoint): PerspectiveTransformResult {
        // Same pattern shifted one column: anchors 4 and 10 are shared with the previous crop's
        // right side, and 5 and 11 with the next crop's left side.
        val topLeftPoint = Point(point4.x.toDouble(), point4.y.toDouble())
        val topRightPoint = Point(point5.x.toDouble(), point5.y.toDouble())
        val bottomRightPoint = Point(point11.x.toDouble(), point11.y.toDouble())
        val bottomLeftPoint = Point(point10.x.toDouble(), point10.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartOne_21_30Image(image: Mat, point5: AnchorPoint, point6: AnchorPoint, point12: AnchorPoint, point11: AnchorPoint): PerspectiveTransformResult {
        // Anchors 6 and 12 on the right side are the only anchors that the final part one crop
        // also receives.
        val topLeftPoint = Point(point5.x.toDouble(), point5.y.toDouble())
        val topRightPoint = Point(point6.x.toDouble(), point6.y.toDouble())
        val bottomRightPoint = Point(point12.x.toDouble(), point12.y.toDouble())
        val bottomLeftPoint = Point(point11.x.toDouble(), point11.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartOne_31_40Image(image: Mat, point6: AnchorPoint, point12: AnchorPoint): PerspectiveTransformResult {
        // No anchor exists to the right of column 6, so only the left side comes from anchors. For
        // example, with image width 1000, point6 = (820, 300) and point12 = (815, 700), the
        // corners become (820, 300), (1000, 300), (1000, 700), (815, 700).
        val topLeftPoint = Point(point6.x.toDouble(), point6.y.toDouble())
        // The top-right corner copies point6's y, so the top edge is always horizontal, whatever
        // slope the anchor row has.
        val topRightPoint = Point(image.width().toDouble(), point6.y.toDouble())

        // Both right corners use x = image.width(), so the right edge is vertical and follows the
        // image border rather than the paper, even when the sheet is rotated in the photo.
        val bottomRightPoint = Point(image.width().toDouble(), point12.y.toDouble())
        val bottomLeftPoint = Point(point12.x.toDouble(), point12.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    //part two
    fun cropPartTwo_1Image(image: Mat, point13: AnchorPoint, point14: AnchorPoint, point22: AnchorPoint, point21: AnchorPoint): PerspectiveTransformResult {
        // Part two uses its own anchor rows: 13 to 20 on top and 21 to 28 below. It shares no
        // anchors with part one, so its crops depend only on these sixteen points.
        val topLeftPoint = Point(point13.x.toDouble(), point13.y.toDouble())
        val topRightPoint = Point(point14.x.toDouble(), point14.y.toDouble())
        val bottomRightPoint = Point(point22.x.toDouble(), point22.y.toDouble())
        val bottomLeftPoint = Point(point21.x.toDouble(), point21.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_2Image(image: Mat, point14: AnchorPoint, point15: AnchorPoint, point23: AnchorPoint, point22: AnchorPoint): PerspectiveTransformResult {
        // Left side 14-22 is the right side of cropPartTwo_1Image; right side 15-23 is the left
        // side of cropPartTwo_3Image.
        val topLeftPoint = Point(point14.x.toDouble(), point14.y.toDouble())
        val topRightPoint = Point(point15.x.toDouble(), point15.y.toDouble())
        val bottomRightPoint = Point(point23.x.toDouble(), point23.y.toDouble())
        val bottomLeftPoint = Point(point22.x.toDouble(), point22.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_3Image(image: Mat, point15: AnchorPoint, point16: AnchorPoint, point24: AnchorPoint, point23: AnchorPoint): PerspectiveTransformResult {
        // Same stepping as the other part two crops: top anchors 15 and 16, bottom anchors 24 and
        // 23, with the bottom pair passed right-first to keep the clockwise corner order.
        val topLeftPoint = Point(point15.x.toDouble(), point15.y.toDouble())
        val topRightPoint = Point(point16.x.toDouble(), point16.y.toDouble())
        val bottomRightPoint = Point(point24.x.toDouble(), point24.y.toDouble())
        val bottomLeftPoint = Point(point23.x.toDouble(), point23.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_4Image(image: Mat, point16: AnchorPoint, point17: AnchorPoint, point25: AnchorPoint, point24: AnchorPoint): PerspectiveTransformResult {
        // Every part two crop passes bottom-right before bottom-left, so the higher bottom anchor
        // number comes first among the last two arguments.
        val topLeftPoint = Point(point16.x.toDouble(), point16.y.toDouble())
        val topRightPoint = Point(point17.x.toDouble(), point17.y.toDouble())
        val bottomRightPoint = Point(point25.x.toDouble(), point25.y.toDouble())
        val bottomLeftPoint = Point(point24.x.toDouble(), point24.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_5Image(image: Mat, point17: AnchorPoint, point18: AnchorPoint, point26: AnchorPoint, point25: AnchorPoint): PerspectiveTransformResult {
        // Anchors 17 and 25 are shared with the previous crop, and 18 and 26 with the next.
        val topLeftPoint = Point(point17.x.toDouble(), point17.y.toDouble())
        val topRightPoint = Point(point18.x.toDouble(), point18.y.toDouble())
        val bottomRightPoint = Point(point26.x.toDouble(), point26.y.toDouble())
        val bottomLeftPoint = Point(point25.x.toDouble(), point25.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_6Image(image: Mat, point18: AnchorPoint, point19: AnchorPoint, point27: AnchorPoint, point26: AnchorPoint): PerspectiveTransformResult {
        // As with its neighbours, a mismatched anchor here skews this crop and the adjacent crop
        // that uses the same anchor.
        val topLeftPoint = Point(point18.x.toDouble(), point18.y.toDouble())
        val topRightPoint = Point(point19.x.toDouble(), point19.y.toDouble())
        val bottomRightPoint = Point(point27.x.toDouble(), point27.y.toDouble())
        val bottomLeftPoint = Point(point26.x.toDouble(), point26.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_7Image(image: Mat, point19: AnchorPoint, point20: AnchorPoint, point28: AnchorPoint, point27: AnchorPoint): PerspectiveTransformResult {
        // This is the last part two crop bounded on both sides by anchors; 20 and 28 also form the
        // left side of cropPartTwo_8Image.
        val topLeftPoint = Point(point19.x.toDouble(), point19.y.toDouble())
        val topRightPoint = Point(point20.x.toDouble(), point20.y.toDouble())
        val bottomRightPoint = Point(point28.x.toDouble(), point28.y.toDouble())
        val bottomLeftPoint = Point(point27.x.toDouble(), point27.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartTwo_8Image(image: Mat, point20: AnchorPoint, point28: AnchorPoint): PerspectiveTransformResult {
        // Like cropPartOne_31_40Image, this crop runs from anchors 20 and 28 to the image's right
        // border, with the top edge at point20's y and the bottom edge at point28's y. For
        // example, width 1000 with point20 = (900, 1200) and point28 = (905, 1500) gives corners
        // (900, 1200), (1000, 1200), (1000, 1500), (905, 1500).
        val topLeftPoint = Point(point20.x.toDouble(), point20.y.toDouble())
        val topRightPoint = Point(image.width().toDouble(), point20.y.toDouble())
        val bottomRightPoint = Point(image.width().toDouble(), point28.y.toDouble())
        val bottomLeftPoint = Point(point28.x.toDouble(), point28.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    //part three
    fun cropPartThree_1Image(image: Mat, point29: AnchorPoint, point30: AnchorPoint, point36: AnchorPoint, point35: AnchorPoint): PerspectiveTransformResult {
        // Part three has six anchors per row (29 to 34 on top, 35 to 40 below), giving five
        // anchor-bounded crops plus one that runs to the image edge.
        val topLeftPoint = Point(point29.x.toDouble(), point29.y.toDouble())
        val topRightPoint = Point(point30.x.toDouble(), point30.y.toDouble())
        val bottomRightPoint = Point(point36.x.toDouble(), point36.y.toDouble())
        val bottomLeftPoint = Point(point35.x.toDouble(), point35.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartThree_2Image(image: Mat, point30: AnchorPoint, point31: AnchorPoint, point37: AnchorPoint, point36: AnchorPoint): PerspectiveTransformResult {
        // Anchors 30 and 36 are shared with cropPartThree_1Image, and 31 and 37 with
        // cropPartThree_3Image.
        val topLeftPoint = Point(point30.x.toDouble(), point30.y.toDouble())
        val topRightPoint = Point(point31.x.toDouble(), point31.y.toDouble())
        val bottomRightPoint = Point(point37.x.toDouble(), point37.y.toDouble())
        val bottomLeftPoint = Point(point36.x.toDouble(), point36.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartThree_3Image(image: Mat, point31: AnchorPoint, point32: AnchorPoint, point38: AnchorPoint, point37: AnchorPoint): PerspectiveTransformResult {
        // Corner order is the same as everywhere else: top-left, top-right, bottom-right,
        // bottom-left.
        val topLeftPoint = Point(point31.x.toDouble(), point31.y.toDouble())
        val topRightPoint = Point(point32.x.toDouble(), point32.y.toDouble())
        val bottomRightPoint = Point(point38.x.toDouble(), point38.y.toDouble())
        val bottomLeftPoint = Point(point37.x.toDouble(), point37.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartThree_4Image(image: Mat, point32: AnchorPoint, point33: AnchorPoint, point39: AnchorPoint, point38: AnchorPoint): PerspectiveTransformResult {
        // Anchors 32 and 38 form the left side here and the right side of cropPartThree_3Image.
        val topLeftPoint = Point(point32.x.toDouble(), point32.y.toDouble())
        val topRightPoint = Point(point33.x.toDouble(), point33.y.toDouble())
        val bottomRightPoint = Point(point39.x.toDouble(), point39.y.toDouble())
        val bottomLeftPoint = Point(point38.x.toDouble(), point38.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartThree_5Image(image: Mat, point33: AnchorPoint, point34: AnchorPoint, point40: AnchorPoint, point39: AnchorPoint): PerspectiveTransformResult {
        // Anchors 34 and 40 close this crop on the right and open cropPartThree_6Image on the
        // left.
        val topLeftPoint = Point(point33.x.toDouble(), point33.y.toDouble())
        val topRightPoint = Point(point34.x.toDouble(), point34.y.toDouble())
        val bottomRightPoint = Point(point40.x.toDouble(), point40.y.toDouble())
        val bottomLeftPoint = Point(point39.x.toDouble(), point39.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
    fun cropPartThree_6Image(image: Mat, point34: AnchorPoint, point40: AnchorPoint): PerspectiveTransformResult {
        // The right edge comes from the image width, as in the other final crops, so only anchors
        // 34 and 40 locate this region on the paper.
        val topLeftPoint = Point(point34.x.toDouble(), point34.y.toDouble())
        val topRightPoint = Point(image.width().toDouble(), point34.y.toDouble())
        val bottomRightPoint = Point(image.width().toDouble(), point40.y.toDouble())
        val bottomLeftPoint = Point(point40.x.toDouble(), point40.y.toDouble())
        return PerspectiveTransformPaperAzota2025().getPerspectiveTransformPaper(image, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint)
    }
}
