/*
 * Serializable outcome of a subscription query: a success flag, an optional message and the
 * subscription list.
 */
package com.synero

import com.synero.billinglib.SubscriptionInfo
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResult(
    val success: Boolean,
    val message: String? = null,
    val subscriptions: List<SubscriptionInfo>
)
