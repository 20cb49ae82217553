package com.example.chamtn2025cs

import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File
import kotlin.math.min

/**
 * The 1080 x 1440 picture a phone held upright takes of a white portrait sheet whose layout
 * (refW x refH units, as the pipeline's position data gives it) spans (x0, y0)-(x1, y1) px.
 */
class PortraitSheet(private val x0: Double, private val y0: Double, x1: Double, y1: Double, refW: Double, refH: Double) {
    /**
     * Mat takes rows first: 1440 rows by 1080 columns is a 1080-wide, 1440-tall white picture.
     */
    private val mat = Mat(1440, 1080, CvType.CV_8UC3, Scalar.all(255.0))
    /**
     * Layout units become pixels: a layout 880 units wide drawn from x0 = 100 to x1 = 980 gives sx
     * = 1.0.
     */
    private val sx = (x1 - x0) / refW
    private val sy = (y1 - y0) / refH

    fun at(x: Double, y: Double) = Point(x0 + x * sx, y0 + y * sy)

    /** Solid black w x h px rectangles centred at the layout points. */
    fun blocks(w: Int, h: Int, vararg points: Pair<Double, Double>) = points.forEach { (x, y) ->
        val c = at(x, y)
        // A thickness of -1 fills the rectangle.
        Imgproc.rectangle(mat, Point(c.x - w / 2.0, c.y - h / 2.0), Point(c.x + w / 2.0, c.y + h / 2.0), Scalar.all(0.0), -1)
    }

    /** The crop a pipeline takes of layout rect (x, y, w, h); a printed frame around it when [outline]. */
    fun region(x: Double, y: Double, w: Double, h: Double, outline: Boolean = false): Region {
        if (outline) Imgproc.rectangle(mat, at(x, y), at(x + w, y + h), Scalar.all(0.0), 2)
        // Corners are in the order top-left, top-right, bottom-right, bottom-left.
        return Region(at(x, y), at(x + w, y), at(x + w, y + h), at(x, y + h))
    }

    /** Dots of radius [r] px at fractions (u, v) of [region]'s width and height. */
    fun dots(region: Region, r: Int, vararg uv: Pair<Double, Double>) = uv.forEach { (u, v) ->
        Imgproc.circle(mat, region.at(u * region.w, v * region.h), r, Scalar.all(0.0), -1)
    }

    /**
     * Fills cells (row, col) of a reader's rows x cols grid inside margins (fractions l, t, r, b) of
     * [region]: square cells of side height/rows spread over the width when [square].
     */
    fun fill(region: Region, l: Double, t: Double, r: Double, b: Double, rows: Int, cols: Int, square: Boolean,
             vararg cells: Pair<Int, Int>) {
        val iw = region.w * (1 - l - r)
        val ch = region.h * (1 - t - b) / rows
        val cw = if (square) ch else iw / cols
        // Square cells put the last cell flush with the right margin: iw = 100, ch = 10, cols = 4
        // gives pitch 30 and centres at 5, 35, 65, 95. This needs cols > 1.
        val pitch = if (square) (iw - ch) / (cols - 1) else cw
        for ((row, col) in cells) {
            val c = region.at(region.w * l + col * pitch + cw / 2, region.h * t + row * ch + ch / 2)
            // Each dot's radius is 0.3 of the smaller cell side.
            Imgproc.circle(mat, c, (0.3 * min(cw, ch)).toInt(), Scalar.all(0.0), -1)
        }
    }

    fun save(): String {
        // Every call writes a new temp file.
        val file = File.createTempFile("sheet", ".png")
        Imgcodecs.imwrite(file.path, mat)
        return file.path
    }
}
