package com.drarelin.controller

/** The licence server's reply: a certificate comes only with ok and licensed. */
data class LicenceServerResult(
    val ok: Boolean,
    val licensed: Boolean,
    val certificate: String = "",
    val message: String,
)
