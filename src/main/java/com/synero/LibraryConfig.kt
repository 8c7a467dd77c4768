/*
 * Serializable configuration that sorts product IDs into consumable, non-consumable and
 * subscription lists.
 */
package com.synero

import kotlinx.serialization.Serializable

@Serializable
data class LibraryConfig(
    val consumableProductIds: List<String>,
    val nonConsumableProductIds: List<String>,
    val subscriptionProductIds: List<String>,
)
