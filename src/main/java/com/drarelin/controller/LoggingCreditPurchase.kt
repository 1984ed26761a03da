/*
 * Lets any Context buy a logging product, passing itself to LoggingCreditManager.buy.
 */
package com.drarelin.controller

import android.content.Context

internal suspend fun Context.buyLoggingProduct(product:LoggingProduct) = LoggingCreditManager.buy(this,product)
