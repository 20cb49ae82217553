/*
 * Stand-in for iText's PdfWriter and PdfDocument (iText's licence is not used here): a PDF being
 * written to a file, handing on to pdfbox's PDDocument.
 */
package com.itextpdf.kernel.pdf

import com.itextpdf.kernel.geom.PageSize
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle

class PdfWriter(val file: File)

class PdfDocument(val writer: PdfWriter) {
    val pdDocument = PDDocument()
    var defaultPageSize: PageSize = PageSize.A4

    fun addNewPage(): PDPage {
        val page = PDPage(PDRectangle(defaultPageSize.width, defaultPageSize.height))
        pdDocument.addPage(page)
        return page
    }
}
