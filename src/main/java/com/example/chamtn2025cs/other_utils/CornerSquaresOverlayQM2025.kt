/*
 * Shows an optional bitmap scaled to the view's full height and centred horizontally, then
 * outlines four green squares over it: two along the top edge and two on a bottom row. setBitmap,
 * showSquares and clear change the two shared fields and call invalidate, so onDraw repaints from
 * that state. The bitmap is painted first, so the squares always sit on top.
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

class CornerSquaresOverlayQM2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint()
    private var bitmap: Bitmap? = null
    /**
     * Starts true, so the squares show before any call is made; after clear, only showSquares
     * turns them back on.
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
            // Fits the height. A 400x300 bitmap in a 2000x1000 view gets scale 3.33, width 1333
            // and left 333. A bitmap wider than the view gets a negative left and is cut off on
            // both sides.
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
            // Everything here comes from the height, and the width only centres the pair. In a
            // 2000x1000 view each side is 140, the bottom row starts at y 860, and the left edges
            // are 602 apart. The squares then span x 629-769 and 1231-1371, a pair centred on x
            // 1000.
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
     * setBitmap does not undo this, so the squares stay hidden until showSquares is called.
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
