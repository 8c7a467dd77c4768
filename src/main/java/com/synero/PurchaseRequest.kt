/*
 * Serializable purchase request carrying a product id and an optional offer token.
 */
package com.synero

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseRequest(
    val productId: String,
    val offerToken: String? = null
)
