/*
 * Paints an optional bitmap fitted to the view's height and centred horizontally, then outlines
 * four green squares on top of it. Two squares sit along the top edge and two along the bottom
 * edge. The public methods only change the bitmap reference or the square flag and call
 * invalidate; onDraw does all the layout again on each pass from the current view size.
 */
package com.example.chamtn2025cs.other_utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CornerSquaresOverlayTNMK2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint()
    private var bitmap: Bitmap? = null
    /**
     * True from construction. clear sets it false, and only showSquares sets it back.
     */
    private var shouldDrawSquares = true

    init {
        squarePaint.color = Color.GREEN
        squarePaint.style = Paint.Style.STROKE
        squarePaint.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        bitmap?.let {
            val canvasWidth = width.toFloat()
            val canvasHeight = height.toFloat()
            val bitmapWidth = it.width.toFloat()
            val bitmapHeight = it.height.toFloat()
            // If the view is 2000x1000 and the bitmap is 400x300, the scale is 3.33 and the drawn
            // width is 1333. Its left edge is 333, so 333 px of empty space remains on each side.
            val scale = canvasHeight / bitmapHeight
            val scaledWidth = bitmapWidth * scale
            val left = (canvasWidth - scaledWidth) / 2

            val destRect = RectF(left, 0f, left + scaledWidth, canvasHeight)
            canvas.drawBitmap(it, null, destRect, null)
        }

        if (shouldDrawSquares) {
            val squareHeight = height * 0.14f
            val squareWidth = height * 0.14f
            val viewWidth = width.toFloat()
            val bottomSquaresTop = height - squareHeight
            // The spacing comes from the height, not the width. For a 2000x1000 view, each side is
            // 140, the bottom row starts at y 860 and the left edges are 602 apart. The squares
            // sit at x 629-769 and 1231-1371.
            val distanceBetweenSquares = bottomSquaresTop * 0.70f
            val topSquaresStartX = viewWidth / 2 - distanceBetweenSquares / 2
            val topSquareLeft = topSquaresStartX - squareWidth / 2
            val topSquareRight = topSquaresStartX + squareWidth / 2
            val digitSquareLeft = topSquareLeft + distanceBetweenSquares
            val digitSquareRight = digitSquareLeft + squareWidth
            canvas.drawRect(topSquareLeft, 0f, topSquareRight, squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, 0f, digitSquareRight, squareHeight, squarePaint)
            canvas.drawRect(topSquareLeft, bottomSquaresTop, topSquareRight, bottomSquaresTop + squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, bottomSquaresTop, digitSquareRight, bottomSquaresTop + squareHeight, squarePaint)
        }
    }

    /**
     * Clears both the image and the squares in one repaint.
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
