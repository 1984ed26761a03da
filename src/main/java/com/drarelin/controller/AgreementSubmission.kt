/*
 * Turns the entered name, e-mail and signature strokes into a PDF, uploads it with its SHA-256
 * hash, then saves a receipt and passes it to onAccepted; any exception skips the remaining steps
 * and sets an error status, and submitting is always cleared at the end.
 */
package com.drarelin.controller

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAgreement(controller: DrareLinController, installationId: String, context: Context, onAccepted: (AgreementReceipt) -> Unit, strokes: SnapshotStateList<SignatureStroke>, fullName: MutableState<String>, email: MutableState<String>, status: MutableState<String>, submitting: MutableState<Boolean>) {
    try {
        // One timestamp goes into the PDF, the upload and the receipt, so all three agree.
        val now = utcNow()
        // The name and e-mail fields are read again at each step, so every step sees the current input.
        val pdf = withContext(Dispatchers.Default) { AgreementPdf.create(fullName.value.trim(), email.value.trim(), controller, now, installationId, strokes.map { it.points.toList() }) }
        // The hash of these exact PDF bytes is sent with the upload and kept in the receipt.
        val hash = sha256(pdf)
        val uploaded = AgreementUploader.upload(pdf, fullName.value.trim(), email.value.trim(), controller.deviceId, controller.firmwareVersion, controller.hardwareRevision, now, installationId, hash)
        val receipt = AgreementReceipt(AGREEMENT_VERSION, controller.deviceId, fullName.value.trim(), email.value.trim(), now, uploaded.getString("recordId"), uploaded.getString("fileId"), hash)
        AgreementStore.save(context, receipt)
        status.value = "Success — agreement saved"
        // onAccepted runs only after the receipt has been stored.
        onAccepted(receipt)
    } catch (error: Exception) {
        status.value = ProductionMessages.format(ProductionMessages.from(error.message, "We could not save the agreement. Please check your connection and try again."))
    } finally { submitting.value = false }
}
