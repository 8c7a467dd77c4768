/*
 * Purchase states, serialized by constant name, so renaming a constant changes encoded data.
 */
package com.synero.billinglib

import kotlinx.serialization.Serializable

@Serializable
enum class PurchaseState {
    PURCHASED,
    PENDING,
    UNSPECIFIED
}
