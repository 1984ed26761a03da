/*
 * STAND-IN for Android's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric does not
 * implement. A plain Robolectric shadow, registered in robolectric.properties: each page gets a
 * real canvas over a bitmap, and writeTo writes a valid PDF in which every page is the picture of
 * what was drawn, with the drawn text laid over it as (invisible) PDF text so it can be searched.
 */
package com.drarelin.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * startPage hands out a Page over a white bitmap canvas, finishPage files it, and writeTo makes
 * objects 1 to 3 the catalog, page tree and font, then three per page, so page 0 is objects 4 to
 * 6.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
        val texts = mutableListOf<Triple<String, Float, Float>>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Triple(text, x, y)
            super.drawText(text, x, y, paint)
        }
    }

    private class Sheet(val info: PdfDocument.PageInfo, val canvas: TextCanvas)

    private val pages = mutableListOf<Sheet>()
    private var open: PdfDocument.Page? = null
    private var openSheet: Sheet? = null
    private var closed = false

    // The real constructor opens a native document that Robolectric does not have.
    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(open == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val sheet = Sheet(pageInfo, TextCanvas(bitmap))
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(sheet.canvas, pageInfo).also { open = it; openSheet = sheet }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page === open) { "invalid page" }
        pages += openSheet!!
        open = null
        openSheet = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed && open == null) { "document is closed or a page is open" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray())
        }
        fun stream(dictionary: String, data: ByteArray) =
            "<< $dictionary /Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()
        pdf.write("%PDF-1.4\n".toByteArray())
        // 1 catalog, 2 page tree, 3 font, then per page: page, content, image.
        val kids = pages.indices.joinToString(" ") { "${4 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>".toByteArray())
        pages.forEachIndexed { index, sheet ->
            val width = sheet.info.pageWidth
            val height = sheet.info.pageHeight
            val first = 4 + index * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Contents ${first + 1} 0 R /Resources << /Font << /F1 3 0 R >> /XObject << /Im1 ${first + 2} 0 R >> >> >>".toByteArray())
            // Text sits at the raw drawText coordinates, in Helvetica 10 whatever the Paint, so
            // canvas translation or scaling moves the picture but not this layer; y flips since
            // PDF counts from the bottom.
            val text = sheet.canvas.texts.joinToString("") { (value, x, y) ->
                "BT /F1 10 Tf 3 Tr ${"%.1f".format(x)} ${"%.1f".format(height - y)} Td (${escape(value)}) Tj ET\n"
            }
            obj(stream("", "q $width 0 0 $height 0 0 cm /Im1 Do Q\n$text".toByteArray()))
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflated ->
                val row = IntArray(width)
                for (y in 0 until height) {
                    sheet.canvas.bitmap.getPixels(row, 0, width, 0, y, width, 1)
                    row.forEach { pixel -> deflated.write(Color.red(pixel)); deflated.write(Color.green(pixel)); deflated.write(Color.blue(pixel)) }
                }
            }
            obj(stream("/Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()))
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        closed = true
        pages.clear()
    }

    private fun escape(value: String) = buildString {
        value.forEach { c ->
            when {
                c == '(' || c == ')' || c == '\\' -> append('\\').append(c)
                // Characters outside printable ASCII become ? in the searchable text only, not in
                // the picture.
                c.code in 32..126 -> append(c)
                else -> append('?')
            }
        }
    }
}
