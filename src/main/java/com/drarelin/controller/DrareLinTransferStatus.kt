package com.drarelin.controller

/** Current stage, progress and status message of an update transfer. */
data class DrareLinTransferStatus(
    val stage: DrareLinTransferStage = DrareLinTransferStage.IDLE,
    val progress: Float = 0f,
    val message: String = ""
)
