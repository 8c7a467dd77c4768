/*
 * Serializable purchase outcome: a success flag, plus a message and a purchase that are null
 * unless set.
 */
package com.synero

import com.synero.billinglib.Purchase
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResult(
    val success: Boolean,
    val message: String? = null,
    val purchase: Purchase? = null
)
