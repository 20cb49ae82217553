package com.example.chamtn2025cs.other_utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Landscape overlay: the photo is fitted to the view width, and square spacing is derived from the
 * view width instead of its height.
 */
class CornerSquaresOverlayUntHor2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint()
    private var bitmap: Bitmap? = null
    private var shouldDrawSquares = true

    init {
        squarePaint.color = Color.GREEN
        squarePaint.style = Paint.Style.STROKE
        squarePaint.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the bitmap if it is set
        bitmap?.let {
            val canvasWidth = width.toFloat()
            val canvasHeight = height.toFloat()

            // Calculate the aspect ratio
            val bitmapWidth = it.width.toFloat()
            val bitmapHeight = it.height.toFloat()

            // Scaling to fit the canvas width while maintaining the aspect ratio
            val scale = canvasWidth / bitmapWidth
            val scaledHeight = bitmapHeight * scale

            // Calculate the top position to center the bitmap vertically
            val top = (canvasHeight - scaledHeight) / 2

            // Define the destination rectangle
            val destRect = RectF(0f, top, canvasWidth, top + scaledHeight)

            // Draw the bitmap on the canvas
            canvas.drawBitmap(it, null, destRect, null)
        }

        // Draw the squares if the flag is set
        if (shouldDrawSquares) {
            val squareHeight = height * 0.14f  // 14% of the height for the height
            val squareWidth = height * 0.14f   // 14% of the height for the width (squares)
            val viewWidth = width.toFloat()

            // Calculate the distance between the squares in topGap and bottomGap (in mm)
            val topGap = 49f   // topGap in mm
            val bottomGap = 70f  // bottomGap in mm
            val gapDifference = viewWidth - squareWidth  // Difference between width and square width

            // Calculate the horizontal distance between the squares (use bottomGap to base it)
            val distanceBetweenSquares = (bottomGap / bottomGap) * gapDifference

            // The top of the bottom squares, scaled from the horizontal distance by bottomGap / topGap
            val bottomSquaresTop = (bottomGap / topGap) * distanceBetweenSquares

            // Calculate the horizontal center of the top squares
            val topSquaresStartX = viewWidth / 2 - distanceBetweenSquares / 2  // Center the top-left square
            val topSquareLeft = topSquaresStartX - squareWidth / 2
            val topSquareRight = topSquaresStartX + squareWidth / 2
            val digitSquareLeft = topSquareLeft + distanceBetweenSquares
            val digitSquareRight = digitSquareLeft + squareWidth

            // Draw top-left and top-right squares (squareHeight is based on height)
            canvas.drawRect(topSquareLeft, 0f, topSquareRight, squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, 0f, digitSquareRight, squareHeight, squarePaint)

            // Draw bottom-left and bottom-right squares (ensure they use the same distance as top squares)
            canvas.drawRect(topSquareLeft, bottomSquaresTop, topSquareRight, bottomSquaresTop + squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, bottomSquaresTop, digitSquareRight, bottomSquaresTop + squareHeight, squarePaint)
        }
    }

    /**
     * Hides squares and photo together; showSquares restores only the squares.
     */
    fun clear() {
        shouldDrawSquares = false
        bitmap = null
        invalidate()
    }

    fun showSquares() {
        shouldDrawSquares = true
        invalidate()
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }
}
