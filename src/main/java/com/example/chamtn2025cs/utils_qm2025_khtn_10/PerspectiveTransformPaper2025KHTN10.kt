package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/*
Logic cơ bản thuật toán này
A. Xác định các điểm
1. (0, 0)
2. (rộng, 0)
3. (rộng, cao)
4. (0, cao)

Với rộng, cao:
 rộng = x0 - x1 so với điểm bắt đầu, capping chiều rộng tối đa, khi đó phối cảnh ra, định điểm 1-4 sẽ thành ảnh chữ nhật dài,
hẹp, vuông tẹt,... tùy độ méo
 */
class PerspectiveTransformPaper2025KHTN10 {
    // Get vertices of 4 corners of the destination image
    fun getPerspectiveTransformPaper( image: Mat, topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point ): PerspectiveTransformResult {
        // The corner order must match listPoint2: top-left, top-right, bottom-right, bottom-left.
        var listPoint1: MatOfPoint2f = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft);
        var widthA = topRight.x - topLeft.x;
        var widthB = bottomRight.x - bottomLeft.x;
        // The longer of the opposite edges is used on each axis so the flattened sheet is not
        // shrunk.
        var maxWidth = maxOf(widthA, widthB);
        var heightA = bottomLeft.y - topLeft.y;
        var heightB = bottomRight.y - topRight.y;
        var maxHeight = maxOf(heightA, heightB);

        // The destination corners use size minus one, because the last pixel index is width-1. For
        // example, a 600 wide sheet maps x to 0 through 599.
        var paperWidth = maxWidth - 1.0;
        var paperHeight = maxHeight - 1.0;

        // Use OpenCV to perform perspective transformation on the image
        var listPoint2: MatOfPoint2f = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(paperWidth, 0.0),
            Point(paperWidth, paperHeight),
            Point(0.0, paperHeight)
        );

        var transform = Imgproc.getPerspectiveTransform(listPoint1, listPoint2);
        var dst = Mat();
        //Thực ra ảnh đỡ méo nhờ vào dst
        Imgproc.warpPerspective(image, dst, transform, Size(maxWidth, maxHeight));

        GradeUtils2025KHTN10.matToBitmap(dst)

        return PerspectiveTransformResult(dst, transform);
    }
}
