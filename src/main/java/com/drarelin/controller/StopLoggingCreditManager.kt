/*
 * Suspends until LoggingCreditManager.stop, given this controller, returns, and passes on its
 * result.
 */
package com.drarelin.controller

internal suspend fun stopLoggingCreditManager(controller: DrareLinController) =
    LoggingCreditManager.stop(controller)
