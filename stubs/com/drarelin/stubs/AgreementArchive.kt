/*
 * STAND-IN for the maker's agreement store (an Apps Script web app that files the signed PDF in a
 * restricted Drive account). Part of the cloud stand-in: it checks the upload the way the store
 * must, keeps the PDF in memory, and answers with the record and file ids the app saves.
 */
package com.drarelin.stubs

import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object AgreementArchive {
    class Upload(val recordId: String, val fileId: String, val fields: JSONObject, val pdf: ByteArray)

    val uploads = CopyOnWriteArrayList<Upload>()

    internal fun store(body: JSONObject): JSONObject {
        if (body.optString("token").isBlank()) return CloudBackendStub.fail("UNAUTHORISED: the upload token is missing.")
        val pdf = runCatching { CloudBackendStub.decode(body.optString("pdfBase64")) }.getOrDefault(ByteArray(0))
        if (pdf.isEmpty()) return CloudBackendStub.fail("The agreement PDF is empty.")
        val actual = MessageDigest.getInstance("SHA-256").digest(pdf).joinToString("") { "%02x".format(it) }
        if (!actual.equals(body.optString("sha256"), ignoreCase = true)) {
            return CloudBackendStub.fail("The agreement PDF does not match its SHA-256 checksum.")
        }
        val upload = Upload(CloudBackendStub.nextId("AGR"), CloudBackendStub.nextId("FILE"), JSONObject(body.toString()).apply { remove("pdfBase64") }, pdf)
        uploads += upload
        return CloudBackendStub.ok("Agreement saved").put("recordId", upload.recordId).put("fileId", upload.fileId)
    }
}
