/*
 * Cuts regions out of an answer-sheet image: each method picks four corners from numbered
 * AnchorPoint values and passes them, with the image, to
 * PerspectiveTransformPaper2025KHTN10.getPerspectiveTransformPaper. It returns that
 * PerspectiveTransformResult unchanged. Corners always go in the order top-left, top-right,
 * bottom-left, bottom-right. Most methods use each anchor as given, while a few build a corner
 * from one anchor's x and another's y. Neighbouring regions share anchors, so one detected point
 * can bound several crops. No method writes to a field or depends on another having run first.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.Point

class SeparateSubImage2025KHTN10 {
    val gradeUtils2025 = GradeUtils2025KHTN10
    /**
     * The top edge is forced level: top-right takes point31's x but point29's y. Bottom-right
     * takes point29's x and point24's y. For point29 (100, 50) and point31 (300, 60), top-left is
     * (100, 50) and top-right is (300, 50).
     */
    fun cropQuizCodeImage2025(image: Mat, point29: AnchorPoint, point31: AnchorPoint, point23: AnchorPoint, point24: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point29.x.toDouble(), point29.y.toDouble())
        val topRight = Point(point31.x.toDouble(), point29.y.toDouble())
        val bottomLeft = Point(point23.x.toDouble(), point23.y.toDouble())
        val bottomRight = Point(point29.x.toDouble(), point24.y.toDouble())

        // A new PerspectiveTransformPaper2025KHTN10 is built on every call, so no transform object
        // is shared between crops; every method below repeats this pattern.
        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

    /**
     * Top-left and top-right come straight from point30 and point29. Bottom-right reuses point30's
     * x with point25's y, so its x matches top-left's. For example, point30 (40, 60) and point25
     * (200, 380) give bottom-right (40, 380).
     */
    fun cropStudentCodeImage2025(image: Mat, point30: AnchorPoint, point29: AnchorPoint, point24: AnchorPoint, point25: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point30.x.toDouble(), point30.y.toDouble())
        val topRight = Point(point29.x.toDouble(), point29.y.toDouble())
        val bottomLeft = Point(point24.x.toDouble(), point24.y.toDouble())
        val bottomRight = Point(point30.x.toDouble(), point25.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

    /**
     * Every corner is an anchor used as given, in the same order as the parameters after the
     * image. point27 and point20 reappear in cropPartOne_09_16Image as its top-left and
     * bottom-right.
     */
    fun cropPartOne_1_8Image(image: Mat, point28: AnchorPoint, point27: AnchorPoint, point20: AnchorPoint, point22: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point28.x.toDouble(), point28.y.toDouble())
        val topRight = Point(point27.x.toDouble(), point27.y.toDouble())
        val bottomLeft = Point(point20.x.toDouble(), point20.y.toDouble())
        val bottomRight = Point(point22.x.toDouble(), point22.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Its top-left, point27, is the top-right of cropPartOne_1_8Image, and its bottom-right,
      * point20, is that method's bottom-left.
      */
     fun cropPartOne_09_16Image(image: Mat, point27: AnchorPoint, point26: AnchorPoint, point18: AnchorPoint, point20: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point27.x.toDouble(), point27.y.toDouble())
        val topRight = Point(point26.x.toDouble(), point26.y.toDouble())
        val bottomLeft = Point(point18.x.toDouble(), point18.y.toDouble())
        val bottomRight = Point(point20.x.toDouble(), point20.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Both top corners take point25's y, so the top edge is level, while top-left keeps point26's
      * x. For example, point26 (500, 70) and point25 (700, 64) give top-left (500, 64) and
      * top-right (700, 64).
      */
     fun cropPartTwo_1Image(image: Mat, point26: AnchorPoint, point25: AnchorPoint, point17: AnchorPoint, point18: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point26.x.toDouble(), point25.y.toDouble())
        val topRight = Point(point25.x.toDouble(), point25.y.toDouble())
        val bottomLeft = Point(point17.x.toDouble(), point17.y.toDouble())
        val bottomRight = Point(point18.x.toDouble(), point18.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Top-right is point16's x at point24's height. point16 is also bottom-left, so those two
      * corners share an x. For example, point24 (900, 60) and point16 (880, 400) give top-right
      * (880, 60) and bottom-left (880, 400).
      */
     fun cropPartTwo_2Image(image: Mat, point25: AnchorPoint, point24: AnchorPoint, point16: AnchorPoint, point17: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point25.x.toDouble(), point25.y.toDouble())
        val topRight = Point(point16.x.toDouble(), point24.y.toDouble())
        val bottomLeft = Point(point16.x.toDouble(), point16.y.toDouble())
        val bottomRight = Point(point17.x.toDouble(), point17.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Top-left is the same built point that cropPartTwo_2Image uses as top-right: point16's x at
      * point24's height. Here point24 supplies only its y, and point16 is also used whole as
      * bottom-right.
      */
     fun cropPartTwo_3Image(image: Mat, point24: AnchorPoint, point23: AnchorPoint, point15: AnchorPoint, point16: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point16.x.toDouble(), point24.y.toDouble())
        val topRight = Point(point23.x.toDouble(), point23.y.toDouble())
        val bottomLeft = Point(point15.x.toDouble(), point15.y.toDouble())
        val bottomRight = Point(point16.x.toDouble(), point16.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * The twelve Part Three crops use every anchor unchanged and chain along the top, with each
      * one's top-right being the next one's top-left. That chain runs through points 22, 21, 19,
      * 18, 17, 16 and 15, then starts again at cropPartThree_7Image with 14, 13, 12, 11, 10, 9 and
      * 8.
      */
     fun cropPartThree_1Image(image: Mat, point22: AnchorPoint, point21: AnchorPoint, point13: AnchorPoint, point14: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point22.x.toDouble(), point22.y.toDouble())
        val topRight = Point(point21.x.toDouble(), point21.y.toDouble())
        val bottomLeft = Point(point13.x.toDouble(), point13.y.toDouble())
        val bottomRight = Point(point14.x.toDouble(), point14.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_2Image(image: Mat, point21: AnchorPoint, point19: AnchorPoint, point12: AnchorPoint, point13: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point21.x.toDouble(), point21.y.toDouble())
        val topRight = Point(point19.x.toDouble(), point19.y.toDouble())
        val bottomLeft = Point(point12.x.toDouble(), point12.y.toDouble())
        val bottomRight = Point(point13.x.toDouble(), point13.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_3Image(image: Mat, point19: AnchorPoint, point18: AnchorPoint, point11: AnchorPoint, point12: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point19.x.toDouble(), point19.y.toDouble())
        val topRight = Point(point18.x.toDouble(), point18.y.toDouble())
        val bottomLeft = Point(point11.x.toDouble(), point11.y.toDouble())
        val bottomRight = Point(point12.x.toDouble(), point12.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_4Image(image: Mat, point18: AnchorPoint, point17: AnchorPoint, point10: AnchorPoint, point11: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point18.x.toDouble(), point18.y.toDouble())
        val topRight = Point(point17.x.toDouble(), point17.y.toDouble())
        val bottomLeft = Point(point10.x.toDouble(), point10.y.toDouble())
        val bottomRight = Point(point11.x.toDouble(), point11.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_5Image(image: Mat, point17: AnchorPoint, point16: AnchorPoint, point9: AnchorPoint, point10: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point17.x.toDouble(), point17.y.toDouble())
        val topRight = Point(point16.x.toDouble(), point16.y.toDouble())
        val bottomLeft = Point(point9.x.toDouble(), point9.y.toDouble())
        val bottomRight = Point(point10.x.toDouble(), point10.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * point16 here is top-left; the same anchor also bounds cropPartThree_5Image,
      * cropPartTwo_2Image and cropPartTwo_3Image.
      */
     fun cropPartThree_6Image(image: Mat, point16: AnchorPoint, point15: AnchorPoint, point8: AnchorPoint, point9: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point16.x.toDouble(), point16.y.toDouble())
        val topRight = Point(point15.x.toDouble(), point15.y.toDouble())
        val bottomLeft = Point(point8.x.toDouble(), point8.y.toDouble())
        val bottomRight = Point(point9.x.toDouble(), point9.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * The top corners reuse cropPartThree_1Image's bottom corners in reverse order: point14 was
      * its bottom-right and point13 its bottom-left. point7 appears in no other method here.
      */
     fun cropPartThree_7Image(image: Mat, point14: AnchorPoint, point13: AnchorPoint, point5: AnchorPoint, point7: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point14.x.toDouble(), point14.y.toDouble())
        val topRight = Point(point13.x.toDouble(), point13.y.toDouble())
        val bottomLeft = Point(point5.x.toDouble(), point5.y.toDouble())
        val bottomRight = Point(point7.x.toDouble(), point7.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Its bottom-right, point5, is the bottom-left of cropPartThree_7Image. Along the bottom,
      * each method's bottom-right repeats the previous method's bottom-left through
      * cropPartThree_12Image.
      */
     fun cropPartThree_8Image(image: Mat, point13: AnchorPoint, point12: AnchorPoint, point4: AnchorPoint, point5: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point13.x.toDouble(), point13.y.toDouble())
        val topRight = Point(point12.x.toDouble(), point12.y.toDouble())
        val bottomLeft = Point(point4.x.toDouble(), point4.y.toDouble())
        val bottomRight = Point(point5.x.toDouble(), point5.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_9Image(image: Mat, point12: AnchorPoint, point11: AnchorPoint, point3: AnchorPoint, point4: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point12.x.toDouble(), point12.y.toDouble())
        val topRight = Point(point11.x.toDouble(), point11.y.toDouble())
        val bottomLeft = Point(point3.x.toDouble(), point3.y.toDouble())
        val bottomRight = Point(point4.x.toDouble(), point4.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_10Image(image: Mat, point11: AnchorPoint, point10: AnchorPoint, point2: AnchorPoint, point3: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point11.x.toDouble(), point11.y.toDouble())
        val topRight = Point(point10.x.toDouble(), point10.y.toDouble())
        val bottomLeft = Point(point2.x.toDouble(), point2.y.toDouble())
        val bottomRight = Point(point3.x.toDouble(), point3.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     fun cropPartThree_11Image(image: Mat, point10: AnchorPoint, point9: AnchorPoint, point1: AnchorPoint, point2: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point10.x.toDouble(), point10.y.toDouble())
        val topRight = Point(point9.x.toDouble(), point9.y.toDouble())
        val bottomLeft = Point(point1.x.toDouble(), point1.y.toDouble())
        val bottomRight = Point(point2.x.toDouble(), point2.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

     /**
      * Bottom-left is point6, which no other method here uses, and bottom-right is point1, the
      * bottom-left of cropPartThree_11Image.
      */
     fun cropPartThree_12Image(image: Mat, point9: AnchorPoint, point8: AnchorPoint, point6: AnchorPoint, point1: AnchorPoint): PerspectiveTransformResult{
        val topLeft =  Point(point9.x.toDouble(), point9.y.toDouble())
        val topRight = Point(point8.x.toDouble(), point8.y.toDouble())
        val bottomLeft = Point(point6.x.toDouble(), point6.y.toDouble())
        val bottomRight = Point(point1.x.toDouble(), point1.y.toDouble())

        val result = PerspectiveTransformPaper2025KHTN10().getPerspectiveTransformPaper(image, topLeft, topRight, bottomLeft, bottomRight)
        return result
    }

}
