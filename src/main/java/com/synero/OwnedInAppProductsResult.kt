/*
 * Serializable query outcome pairing a success flag and optional message with the owned purchases.
 */
package com.synero

import com.synero.billinglib.Purchase
import kotlinx.serialization.Serializable

@Serializable
data class OwnedInAppProductsResult(
    val success: Boolean,
    val message: String? = null,
    val products: List<Purchase>,
)
