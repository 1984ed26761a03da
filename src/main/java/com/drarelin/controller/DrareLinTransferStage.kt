/*
 * Stages of an update, from IDLE to SUCCESS or FAILED.
 */
package com.drarelin.controller

enum class DrareLinTransferStage {
    IDLE,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    READY,
    TRANSFERRING,
    INSTALLING,
    SUCCESS,
    FAILED,
}
