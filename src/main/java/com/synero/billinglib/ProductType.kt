/*
 * Kinds of purchasable product, serializable so Product can carry them.
 */
package com.synero.billinglib

import kotlinx.serialization.Serializable

@Serializable
enum class ProductType {
    Consumable,
    NonConsumable,
    Subscription
}
