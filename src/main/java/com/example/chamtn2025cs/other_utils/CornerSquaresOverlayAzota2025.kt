/*
 * Draws like CornerSquaresOverlay: an optional bitmap scaled to the view's height and centered,
 * then four green corner squares when enabled. The differences are the size and placement of the
 * squares. clear(), showSquares() and setBitmap() change the same two fields and call invalidate()
 * to redraw.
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

class CornerSquaresOverlayAzota2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private var bitmap: Bitmap? = null
    private var shouldDrawSquares = true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        bitmap?.let { bmp ->
            val viewWidth = width.toFloat()
            val viewHeight = height.toFloat()

            // Fits the image to the view's height. A bitmap wider than the scaled space gets a
            // negative left edge and is cut off on both sides.
            val scale = viewHeight / bmp.height
            val scaledWidth = bmp.width * scale
            val left = (viewWidth - scaledWidth) / 2

            val destRect = RectF(left, 0f, left + scaledWidth, viewHeight)
            canvas.drawBitmap(bmp, null, destRect, null)
        }

        if (!shouldDrawSquares) return  // Không vẽ khung nếu bị xóa

        // The side of each square is 20% of the canvas height. squareSize and widthH are always
        // equal, so the boxes stay square.
        val squareSize = canvas.height * 0.2f
        val widthH = canvas.height * 0.2f

        // The boxes are centered on the midline, with the same spacing rule as the other overlay.
        // Example: on a 1600×1000 canvas, side is 200 and the gap is 0.7×800 = 560, giving a left
        // square from 420 to 620 and a right square from 980 to 1180.
        val centerOffset = canvas.width / 2f - (0.7f * (canvas.height - squareSize)) / 2f
        val leftSquareStart = centerOffset - widthH / 2f
        val leftSquareEnd = leftSquareStart + widthH
        val rightSquareStart = leftSquareStart + 0.7f * (canvas.height - squareSize)
        val rightSquareEnd = rightSquareStart + widthH

        canvas.drawRect(leftSquareStart, 0f, leftSquareEnd, squareSize, squarePaint)
        canvas.drawRect(rightSquareStart, 0f, rightSquareEnd, squareSize, squarePaint)
        canvas.drawRect(leftSquareStart, canvas.height - squareSize, leftSquareEnd, canvas.height.toFloat(), squarePaint)
        canvas.drawRect(rightSquareStart, canvas.height - squareSize, rightSquareEnd, canvas.height.toFloat(), squarePaint)
    }

    /**
     * This drops the bitmap reference and hides the squares. Only setBitmap brings the image back.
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
