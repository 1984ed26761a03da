/*
 * Renders a signed agreement into an in-memory PDF of A4-sized pages (595 by 842 points) and
 * returns its bytes. create keeps one open page and a running baseline y, which its local helpers
 * share: beginPage finishes the current page and starts the next, ensure calls beginPage when the
 * next block would cross the bottom margin, and wrapped draws word-wrapped text through ensure.
 * Content flows from top to bottom: title, version lines, agreement text, acceptance record, then
 * a signature box with the strokes scaled into it.
 */
package com.drarelin.controller

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream

internal object AgreementPdf {
    /**
     * Each inner list of strokes is one polyline, drawn with its origin at the top-left corner of
     * the signature box.
     */
    fun create(
        fullName: String,
        email: String,
        controller: DrareLinController,
        acceptedAtUtc: String,
        installationId: String,
        strokes: List<List<Offset>>
    ): ByteArray {
        val pageWidth = 595
        val pageHeight = 842
        val margin = 48f
        val document = PdfDocument()
        val body = Paint().apply { color = Color.BLACK; textSize = 10f; isAntiAlias = true }
        val heading = Paint().apply { color = Color.rgb(190, 20, 35); textSize = 16f; isFakeBoldText = true; isAntiAlias = true }
        val title = Paint().apply { color = Color.BLACK; textSize = 22f; isFakeBoldText = true; isAntiAlias = true }
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        // y is the baseline of the next row; each drawing step advances it, and beginPage resets
        // it to the top margin.
        var y = margin

        fun beginPage() {
            // The previous page is finished first because PdfDocument allows only one open page at
            // a time.
            page?.let { document.finishPage(it) }
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            y = margin
            // The running header sits at y 24, above the 48-point margin where content starts, so
            // the two never overlap.
            page!!.canvas.drawText("Launch Limit User Agreement", margin, 24f, body)
            page!!.canvas.drawText("Page $pageNumber", pageWidth - 85f, 24f, body)
        }

        fun ensure(height: Float) {
            // Example: with y at 700 and height 230, 930 exceeds 794 (842 minus 48), so a new page
            // starts at y 48; the check runs once, so a block taller than 746 still runs past the
            // margin.
            if (y + height > pageHeight - margin) beginPage()
        }

        // Word-wraps text to the page width; each "\n" ends the current line.
        fun wrapped(raw: String, paint: Paint = body, gap: Float = 14f) {
            // Padding each newline with spaces makes it a token of its own; for example, "a\nb"
            // splits into "a", "\n" and "b".
            val words = raw.replace("\n", " \n ").split(" ")
            var line = ""
            for (word in words) {
                if (word == "\n") {
                    ensure(gap)
                    // An empty line here, such as one before a leading newline, still advances y
                    // and leaves a blank row.
                    page!!.canvas.drawText(line, margin, y, paint)
                    y += gap
                    line = ""
                    continue
                }
                val candidate = if (line.isEmpty()) word else "$line $word"
                // The usable width is 595 minus 2 × 48, which is 499 points; a single word wider
                // than that is drawn unbroken.
                if (paint.measureText(candidate) > pageWidth - margin * 2) {
                    ensure(gap)
                    page!!.canvas.drawText(line, margin, y, paint)
                    y += gap
                    line = word
                } else {
                    line = candidate
                }
            }
            // Flushes the text after the last newline or wrap; a blank tail draws nothing and does
            // not advance y.
            if (line.isNotBlank()) {
                ensure(gap)
                page!!.canvas.drawText(line, margin, y, paint)
                y += gap
            }
        }

        beginPage()
        page!!.canvas.drawText("LAUNCH LIMIT", margin, y, title)
        y += 30f
        page!!.canvas.drawText("USER AGREEMENT AND RISK ACKNOWLEDGEMENT", margin, y, heading)
        y += 24f
        wrapped("Agreement version: $AGREEMENT_VERSION   App version: $LAUNCH_LIMIT_APP_VERSION")
        wrapped("App installation ID: $installationId")
        y += 8f
        // The text's leading and trailing "\n" add a blank row before the clauses and end the last
        // clause explicitly.
        wrapped(AGREEMENT_TEXT)
        // Keeps the heading together with the acceptance record and the start of the signature on
        // one page; the signature section is checked again below, so a long record moves the label
        // and box to a new page rather than past the bottom margin.
        ensure(230f)
        y += 12f
        page!!.canvas.drawText("ACCEPTANCE RECORD", margin, y, heading)
        y += 24f
        listOf(
            "Full legal name: $fullName",
            "Email address: $email",
            "Device ID: ${controller.deviceId}",
            "Firmware version: ${controller.firmwareVersion}",
            "Hardware revision: ${controller.hardwareRevision}",
            "Accepted at UTC: $acceptedAtUtc",
            "Agreement version: $AGREEMENT_VERSION",
            "Mobile app version: $LAUNCH_LIMIT_APP_VERSION",
            "Acceptance confirmations: YES"
        ).forEach { wrapped(it) }
        y += 10f
        // The label, the 12-point gap and the 120-point box stay on one page.
        ensure(132f)
        page!!.canvas.drawText("Electronic signature:", margin, y, body)
        y += 12f
        val boxTop = y
        page!!.canvas.drawRect(margin, boxTop, margin + 300f, boxTop + 120f, Paint().apply {
            style = Paint.Style.STROKE
            color = Color.GRAY
            strokeWidth = 1f
        })
        if (strokes.isNotEmpty()) {
            // Scale the signature so it fits the 300x120 box.
            val width = (strokes.flatten().maxOfOrNull { it.x } ?: 1f).coerceAtLeast(1f)
            val height = (strokes.flatten().maxOfOrNull { it.y } ?: 1f).coerceAtLeast(1f)
            val scale = minOf(300f / width, 120f / height)
            val paint = Paint().apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 2f
                isAntiAlias = true
            }
            strokes.forEach { stroke ->
                if (stroke.size > 1) {
                    val path = Path()
                    path.moveTo(margin + stroke.first().x * scale, boxTop + stroke.first().y * scale)
                    stroke.drop(1).forEach { point -> path.lineTo(margin + point.x * scale, boxTop + point.y * scale) }
                    page!!.canvas.drawPath(path, paint)
                }
            }
        }
        // The last page is finished before writeTo, and the document is closed only after its
        // bytes are copied.
        page?.let { document.finishPage(it) }
        val bytes = ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
        document.close()
        return bytes
    }
}
