/*
 * Moves points found inside a cropped sub-image back into full-image coordinates by adding the
 * crop's top-left offset to each, returning a new list in the same order.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Point

class TransformPointsToLargeImageAzota2025 {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): List<CirclePoint>{
        val updatedTransformedPoints2025 = mutableListOf<CirclePoint>()
        for (point in transformedPoints) {
            // Chuyển tọa độ của từng điểm trong templateImage sang ảnh lớn hơn.
            val absoluteX = topLefPoint.x + point.x
            val absoluteY = topLefPoint.y + point.y
            // The sum is a Double and toInt truncates it, so 10.0 + 5.7 becomes 15, not 16; the
            // color is kept.
            updatedTransformedPoints2025.add(CirclePoint(absoluteX.toInt(), absoluteY.toInt(), point.color))
        }
        return updatedTransformedPoints2025

    }
}
