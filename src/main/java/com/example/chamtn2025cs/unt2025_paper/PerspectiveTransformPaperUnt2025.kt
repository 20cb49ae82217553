package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.matToBitmap
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max

class PerspectiveTransformPaperUnt2025 {
    /**
     * Warps the quadrilateral given by the four corners into an upright rectangle. It returns the
     * warped image and the matrix, which lets points found in the crop be mapped back.
     */
    fun getPerspectiveTransformPaper(
        image: Mat, topLeft: Point,
        topRight: Point,
        bottomRight: Point,
        bottomLeft: Point
    ): PerspectiveTransformResult {
        //Tách ảnh dựa trên 4 toạ độ lấy đc
        //Lấy kích thước của ảnh và cắt đúng theo trang giấy

        //Đưa điểm vào Mat vì warpPerspective yêu cầu input là Mat
        val pts1 = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft)

        // Giá trị x lớn của tọa độ điểm bên phải trừ giá trị x bé của tọa độ điểm bên phải
        val xMax = max(topRight.x - topLeft.x, bottomRight.x - bottomLeft.x)
        // Using the longer of each pair of opposite edges means a skewed region is never shrunk
        // along either axis.
        val yMax = max(bottomLeft.y - topLeft.y, bottomRight.y - topRight.y)

        //Kich thuoc cua anh ket qua
        val size = Size(xMax, yMax)

        //Pts2 dinh vi 4 diem o 4 khoen cua image
        val pts2 = MatOfPoint2f(
            Point(0.0, 0.0),  //tl
            Point(size.width - 1, 0.0),  //tr
            Point(size.width - 1, size.height - 1),  //br
            Point(0.0, size.height - 1)
        ) //bl

        //Ma tran bien doi
        val transformMatrix = Imgproc.getPerspectiveTransform(pts1, pts2)

        //Ảnh kết quả làm chuyển đổi
        val warpedImage = Mat()

        // Áp dụng ma trận biến đổi lên ảnh
        Imgproc.warpPerspective(image, warpedImage, transformMatrix, size)
        val bitmap = matToBitmap(warpedImage)
        return PerspectiveTransformResult(warpedImage, transformMatrix)
    }
}
