package com.synero.billinglib

import kotlinx.serialization.Serializable

/**
 * Data class representing information about a subscription
 */
@Serializable
data class SubscriptionInfo(
        val productId: String,
        val title: String,
        val purchaseToken: String,
        val startTime: Long,
        val expiryTime: Long,
        val isAutoRenewing: Boolean,
        val isActive: Boolean,
        val gracePeriodDurationMillis: Long? = null
)
