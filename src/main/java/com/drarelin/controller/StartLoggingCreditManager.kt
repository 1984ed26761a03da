/*
 * Suspends until LoggingCreditManager.start, given this controller, returns, and passes on its
 * result.
 */
package com.drarelin.controller

internal suspend fun startLoggingCreditManager(controller: DrareLinController) =
    LoggingCreditManager.start(controller)
