/*
 * Serializable subscription event pairing a reason string with its subscription info.
 */
package com.synero

import com.synero.billinglib.SubscriptionInfo
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionEvent(
    val reason: String,
    val subscriptionInfo: SubscriptionInfo,
)
