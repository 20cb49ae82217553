/*
 * Stand-in for iText's PageSize (iText's licence is not used here): a page's size in points.
 */
package com.itextpdf.kernel.geom

class PageSize(val width: Float, val height: Float) {
    companion object {
        val A4 = PageSize(595f, 842f)
    }
}
