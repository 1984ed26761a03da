package com.drarelin.controller

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream

/**
 * Renders the acceptance agreement as a multi-page PDF in memory and returns its bytes; the
 * document is closed before returning.
 */
internal object AgreementPdf {
    fun create(
        fullName: String,
        email: String,
        controller: DrareLinController,
        acceptedAtUtc: String,
        installationId: String,
        strokes: List<List<Offset>>
    ): ByteArray {
        // 595 x 842 points is A4 in PDF units, so all positions below are in points.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 48f
        val document = PdfDocument()
        val body = Paint().apply { color = Color.BLACK; textSize = 10f; isAntiAlias = true }
        val heading = Paint().apply { color = Color.rgb(190, 20, 35); textSize = 16f; isFakeBoldText = true; isAntiAlias = true }
        val title = Paint().apply { color = Color.BLACK; textSize = 22f; isFakeBoldText = true; isAntiAlias = true }
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = margin

        // Finishes the previous page before starting the next, because PdfDocument allows only one
        // open page at a time; the header line sits at y 24, above the top margin.
        fun beginPage() {
            page?.let { document.finishPage(it) }
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            y = margin
            page!!.canvas.drawText("Launch Limit User Agreement", margin, 24f, body)
            page!!.canvas.drawText("Page $pageNumber", pageWidth - 85f, 24f, body)
        }

        // Starts a new page when drawing height more would cross the bottom margin (842 - 48 =
        // 794).
        fun ensure(height: Float) {
            if (y + height > pageHeight - margin) beginPage()
        }

        // Word-wraps text to the page width; each "\n" ends the current line.
        fun wrapped(raw: String, paint: Paint = body, gap: Float = 14f) {
            // Padding each "\n" with spaces makes it a word of its own, so the split yields it as
            // a line-break marker; consecutive spaces yield empty words, which add stray spaces to
            // the line.
            val words = raw.replace("\n", " \n ").split(" ")
            var line = ""
            for (word in words) {
                // A break flushes the current line even when it is empty, so "\n" at the start or
                // a blank line in the text produces a blank row of height gap.
                if (word == "\n") {
                    ensure(gap)
                    page!!.canvas.drawText(line, margin, y, paint)
                    y += gap
                    line = ""
                    continue
                }
                val candidate = if (line.isEmpty()) word else "$line $word"
                // Usable width is 595 - 2 * 48 = 499 points; a single word wider than that is
                // still drawn on its own line and overflows.
                if (paint.measureText(candidate) > pageWidth - margin * 2) {
                    ensure(gap)
                    page!!.canvas.drawText(line, margin, y, paint)
                    y += gap
                    line = word
                } else {
                    line = candidate
                }
            }
            // The trailing text is drawn only if it has visible characters, so a final "\n" does
            // not leave an extra blank row.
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
        wrapped("Agreement version: 1.0.0   App version: 1.8.0")
        wrapped("App installation ID: $installationId")
        y += 8f
        // The leading and trailing "\n" add a blank row before the clauses and end the last clause
        // explicitly.
        wrapped(
            "\n" + """
            1. Product purpose and motorsport use. Launch Limit is an aftermarket performance controller intended for knowledgeable users. It can interrupt ignition-coil power and command auxiliary equipment. It is not an original vehicle-manufacturer safety system.
            
            2. Assumption of risk. The user understands that installation, configuration and operation may cause engine, transmission, clutch, drivetrain, exhaust, catalytic-converter, turbocharger, supercharger, electrical, fuel-system, methanol-system or other vehicle damage. Incorrect use may also cause fire, loss of vehicle control, bodily injury or death.
            
            3. Installation and verification. The product must be installed and tested by a competent person. Wiring, fusing, connectors, grounding, sensor selection, calibration, ignition-current capacity, methanol-system compatibility and the physical bypass must be verified for the specific vehicle before road or track use.
            
            4. User responsibility. The user is solely responsible for all settings, activation methods, RPM limits, cut durations, throttle thresholds, clutch thresholds, methanol conditions and safety checks. The user must stop using the system immediately if operation is abnormal.
            
            5. No warranty of vehicle compatibility. Vehicle wiring, sensors, ECU logic and electrical behaviour differ by model and modification level. No representation is made that the product is suitable for every vehicle or configuration.
            
            6. Limitation of liability. To the fullest extent permitted by applicable law, the developer, supplier, seller, installer and their representatives will not be liable for indirect, consequential, special or incidental loss; loss of use; loss of profits; racing or event loss; towing; recovery; repair; replacement; personal injury; or property damage arising from installation, configuration or use. Nothing in this agreement excludes liability that cannot lawfully be excluded.
            
            7. Indemnity. To the fullest extent permitted by law, the user agrees to indemnify the developer and supplier against claims arising from the user's installation, configuration, modification, resale or use of the product, except to the extent caused by liability that cannot lawfully be excluded.
            
            8. Road legality and insurance. The user is responsible for confirming compliance with road, emissions, vehicle-approval, insurance, warranty, motorsport and workplace requirements. The product must not be used where prohibited.
            
            9. Methanol safety. Methanol and water-methanol systems involve flammable or hazardous fluids, pressure, electrical loads and engine-damage risk. Launch Limit should command an appropriately protected external methanol controller or relay. The user must provide suitable low-level, flow, pressure and other safeguards where required.
            
            10. Data and privacy. The user authorises storage of the name, email address, signature, controller device ID, firmware/hardware details, acceptance time, agreement version and document integrity information for agreement evidence, product support, ownership records and legal compliance. Records will be stored in a restricted Launch Limit Google Drive account and must not be shared except for legitimate support, legal, regulatory or security purposes.
            
            11. Electronic signature. By checking the confirmation boxes and drawing a signature, the user confirms that the information supplied is correct, that the agreement was available to read, and that the electronic action is intended to constitute acceptance.
            
            12. Versioning. Acceptance applies to the agreement version displayed in this document. A later material revision may require new acceptance.
        """.trimIndent() + "\n"
        )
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
            "Agreement version: 1.0.0",
            "Mobile app version: 1.8.0",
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
            // One factor for both axes keeps the signature's proportions; negative coordinates are
            // not clamped and would draw outside the box.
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
        // The last page must be finished before writeTo, or the document cannot be written.
        page?.let { document.finishPage(it) }
        val bytes = ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
        document.close()
        return bytes
    }
}
