/*
 * Adds the region's top-left corner to each point, giving positions in the larger image with the
 * same colors in the same order.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Point

class TransformPointsToLargeImageUntHor2025 {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): List<CirclePoint> {
        // An empty input list gives an empty result.
        val largeImagePoints = mutableListOf<CirclePoint>()

        for (transformedPoint in transformedPoints) {
            // The sum is cut to an int by toInt, so 20.9 + 5 becomes 25.
            val largeImageX = topLefPoint.x + transformedPoint.x
            val largeImageY = topLefPoint.y + transformedPoint.y

            largeImagePoints.add(
                CirclePoint(
                    largeImageX.toInt(),
                    largeImageY.toInt(),
                    color = transformedPoint.color
                )
            )
        }
        return largeImagePoints
    }
}
