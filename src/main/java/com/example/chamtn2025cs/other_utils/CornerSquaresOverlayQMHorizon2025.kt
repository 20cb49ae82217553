/*
 * Shows an optional bitmap scaled to the view's full width and centred vertically, then outlines
 * four small green squares over it. Two squares sit at the top edge and two at the bottom edge.
 * setBitmap, showSquares and clear set the shared fields and invalidate the view, and onDraw
 * paints the image first and the squares after it.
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

class CornerSquaresOverlayQMHorizon2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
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

        bitmap?.let {
            val canvasWidth = width.toFloat()
            val canvasHeight = height.toFloat()
            val bitmapWidth = it.width.toFloat()
            val bitmapHeight = it.height.toFloat()
            // Fits the width, which suits landscape images. A 400x300 bitmap in a 2000x1000 view
            // gets scale 5 and height 1500. Its top is then -250, so 250 rows are cut off above
            // and below.
            val scale = canvasWidth / bitmapWidth
            val scaledHeight = bitmapHeight * scale
            val top = (canvasHeight - scaledHeight) / 2

            val destRect = RectF(0f, top, canvasWidth, top + scaledHeight)
            canvas.drawBitmap(it, null, destRect, null)
        }

        if (shouldDrawSquares) {
            // Squares here take a tenth of the canvas height.
            val squareHeight = canvas.height * 0.10f
            val squareWidth = canvas.height * 0.10f
            val viewWidth = canvas.width.toFloat()
            val bottomSquaresTop = canvas.height - squareHeight
            // In a 2000x1000 canvas, each side is 100 and the bottom row starts at y 900. The left
            // edges are 450 apart, so the squares span x 725-825 and 1175-1275, centred on x 1000.
            val distanceBetweenSquares = bottomSquaresTop * 0.50f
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
     * The squares stay hidden after a later setBitmap until showSquares is called.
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
