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
 * Overlay with the photo fitted to view height and four green outlined squares placed relative to
 * the canvas size.
 */
class CornerSquaresOverlayUnt2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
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

            // Scaling to fit the canvas height while maintaining the aspect ratio
            val scale = canvasHeight / bitmapHeight
            val scaledWidth = bitmapWidth * scale

            // Calculate the left position to center the bitmap horizontally
            val left = (canvasWidth - scaledWidth) / 2

            // Define the destination rectangle
            val destRect = RectF(left, 0f, left + scaledWidth, canvasHeight)

            // Draw the bitmap on the canvas
            canvas.drawBitmap(it, null, destRect, null)
        }

        // Draw the squares if the flag is set
        if (shouldDrawSquares) {
            // Square size depends only on canvas height, so the view's width never changes it.
            val squareHeight = canvas.height * 0.14f
            val squareWidth = canvas.height * 0.14f

            // Draw static top-left, top-right, bottom-left, and bottom-right squares
            val viewWidth = canvas.width.toFloat()
            val bottomSquaresTop = canvas.height - squareHeight  // The top of the bottom squares

            // Ratios for distances between top and bottom squares
            val distanceBetweenSquares = bottomSquaresTop * 0.70f  // Distance is 70% of bottomSquaresTop

            // Calculate the horizontal distance (center of the top squares)
            val topSquaresStartX = viewWidth / 2 - distanceBetweenSquares / 2  // Center the top-left square
            val topSquareLeft = topSquaresStartX - squareWidth / 2
            val topSquareRight = topSquaresStartX + squareWidth / 2
            val digitSquareLeft = topSquareLeft + distanceBetweenSquares
            val digitSquareRight = digitSquareLeft + squareWidth

            // Draw top-left and top-right squares
            canvas.drawRect(topSquareLeft, 0f, topSquareRight, squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, 0f, digitSquareRight, squareHeight, squarePaint)

            // Draw bottom-left and bottom-right squares
            canvas.drawRect(topSquareLeft, bottomSquaresTop, topSquareRight, bottomSquaresTop + squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, bottomSquaresTop, digitSquareRight, bottomSquaresTop + squareHeight, squarePaint)
        }
    }

    /**
     * Clears the photo and also hides the squares; setBitmap alone does not show them again.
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
