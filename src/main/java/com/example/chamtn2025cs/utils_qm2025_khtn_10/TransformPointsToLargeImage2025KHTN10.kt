/*
 * Shifts circle positions found inside a cropped region back into full-image coordinates by adding
 * the crop's top-left corner, keeping each circle's color.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Point

class TransformPointsToLargeImage2025KHTN10 {
    fun transformPointsToLargeImage(transformedPoints: List<CirclePoint>, topLefPoint: Point): List<CirclePoint>{
        val result = mutableListOf<CirclePoint>()
        for(point in transformedPoints){
            // toInt truncates the sum, so 15.7 becomes 15.
            val centerX = (topLefPoint.x + point.x).toInt()
            val centerY = (topLefPoint.y + point.y).toInt()
            val color = point.color
            result += CirclePoint(centerX, centerY, color)
        }
        return result
    }
}
