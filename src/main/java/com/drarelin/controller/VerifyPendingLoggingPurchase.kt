/*
 * Suspends while LoggingCreditManager verifies a pending purchase, and discards any result it
 * returns.
 */
package com.drarelin.controller

import android.content.Context

internal suspend fun verifyPendingLoggingPurchase(context:Context) { LoggingCreditManager.verifyPendingPurchase(context) }
