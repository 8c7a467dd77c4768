/*
 * Describes one store product as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.synero.billinglib

import kotlinx.serialization.Serializable

/**
 * Only the ID, title, description, formatted price, type and currency code must be given; other
 * fields have defaults.
 */
@Serializable
data class Product(
    val productId: String,
    val title: String,
    val description: String,
    val formattedPrice: String,
    val productType: ProductType,
    val billingPeriod: String? = null,
    val offerToken: String? = null,
    val offerTag: String? = null,
    val isActive: Boolean = true,
    val priceAmountMicros: Float = 0f,
    val currencyCode: String
)
