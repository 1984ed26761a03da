/*
 * Suspends on ensureWelcomeCredit(true) first, and only then on refreshBalance, in that fixed
 * order.
 */
package com.drarelin.controller

internal suspend fun startLoggingCredits() { LoggingCreditManager.ensureWelcomeCredit(true); LoggingCreditManager.refreshBalance() }
