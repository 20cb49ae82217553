/*
 * Stand-in for iText's layout Document (iText's licence is not used here), handing on to pdfbox:
 * each added image goes on the first page that holds no image yet (a new page when there is
 * none), its top left corner at the top and left margins; close writes the file.
 */
package com.itextpdf.layout

import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.layout.element.Image
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

class Document(private val pdf: PdfDocument) {
    private var topMargin = 0f
    private var leftMargin = 0f
    private var usedPages = 0

    /**
     * Right and bottom margins are ignored here, while iText lays out within all four.
     */
    fun setMargins(topMargin: Float, rightMargin: Float, bottomMargin: Float, leftMargin: Float) {
        this.topMargin = topMargin
        this.leftMargin = leftMargin
    }

    fun add(image: Image): Document {
        val document = pdf.pdDocument
        val page = if (document.numberOfPages > usedPages) document.getPage(usedPages) else pdf.addNewPage()
        usedPages++
        val picture = LosslessFactory.createFromImage(document, image.data.image)
        PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true).use {
            val y = page.mediaBox.height - topMargin - image.imageScaledHeight
            it.drawImage(picture, leftMargin, y, image.imageScaledWidth, image.imageScaledHeight)
        }
        return this
    }

    fun close() {
        pdf.pdDocument.use { it.save(pdf.writer.file) }
    }
}
