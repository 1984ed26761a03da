/*
 * Holds the versions, signer details, identifiers and document hash recorded for one accepted
 * agreement.
 */
package com.drarelin.controller

data class AgreementReceipt(
    val agreementVersion: String,
    val deviceId: String,
    val fullName: String,
    val email: String,
    val acceptedAtUtc: String,
    val recordId: String,
    val driveFileId: String,
    val documentSha256: String
)
