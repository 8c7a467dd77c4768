/*
 * Immutable serializable record of one purchase; isAutoRenewing defaults to false, so encoded data
 * lacking that field still decodes.
 */
package com.synero.billinglib

import kotlinx.serialization.Serializable

@Serializable
data class Purchase(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
    val purchaseState: PurchaseState,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean = false,
)
