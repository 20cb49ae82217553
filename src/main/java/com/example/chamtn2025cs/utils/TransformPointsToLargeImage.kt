/*
 * Shifts each circle point by a top-left offset, so coordinates measured inside a cropped region
 * become coordinates in the larger image.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Point

class TransformPointsToLargeImage {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
   ):List<CirclePoint> {
        val transformedLargePoints = mutableListOf<CirclePoint>()
        for (point in transformedPoints) {
            val largeX = topLefPoint.x + point.x
            val largeY = topLefPoint.y + point.y
            // toInt truncates toward zero, so an offset of 10.6 plus 3 gives 13; the color is
            // kept.
            transformedLargePoints.add(CirclePoint(largeX.toInt(), largeY.toInt(), point.color))
        }
        return transformedLargePoints
    }
}
