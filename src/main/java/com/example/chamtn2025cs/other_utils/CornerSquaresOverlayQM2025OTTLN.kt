/*
 * Turns a stored bitmap a quarter turn, fits it to the view's height and centres it horizontally.
 * It then outlines four green squares over the image, two at the top edge and two on a bottom row.
 * setBitmap, showSquares and clear update the shared fields and call invalidate. onDraw then
 * rebuilds the whole picture from the unrotated stored bitmap, so each draw does the rotation
 * again.
 */
package com.example.chamtn2025cs.other_utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CornerSquaresOverlayQM2025OTTLN(context: Context, attrs: AttributeSet) : View(context, attrs) {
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

            // Rotate the bitmap by 90 degrees
            val matrix = Matrix().apply {
                // Positive angles turn clockwise on screen.
                postRotate(90f)
            }
            // The result has swapped sides, so a 400x300 source becomes 300x400. The smoothing
            // flag filters pixels during the turn.
            val rotatedBitmap = Bitmap.createBitmap(
                it, 0, 0, it.width, it.height, matrix, true
            )

            val bitmapWidth = rotatedBitmap.width.toFloat()
            val bitmapHeight = rotatedBitmap.height.toFloat()
            // Uses the rotated size. Placing 300x400 in a 2000x1000 view gives scale 2.5, width
            // 750 and left 625.
            val scale = canvasHeight / bitmapHeight
            val scaledWidth = bitmapWidth * scale
            val left = (canvasWidth - scaledWidth) / 2

            val destRect = RectF(left, 0f, left + scaledWidth, canvasHeight)
            canvas.drawBitmap(rotatedBitmap, null, destRect, null)
        }

        if (shouldDrawSquares) {
            // Reads the canvas size instead of the view size.
            val squareHeight = canvas.height * 0.14f
            val squareWidth = canvas.height * 0.14f
            val viewWidth = canvas.width.toFloat()
            val bottomSquaresTop = canvas.height - squareHeight
            // Uses a tighter spacing factor. With a 2000x1000 canvas, each side is 140 and the
            // bottom row starts at y 860. The left edges are 261.44 apart, so the squares span x
            // 799.28-939.28 and 1060.72-1200.72, leaving a gap of about 121 between them.
            val distanceBetweenSquares = bottomSquaresTop * 0.304f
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
     * Hides the squares and drops the bitmap together. Only showSquares brings the squares back.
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
