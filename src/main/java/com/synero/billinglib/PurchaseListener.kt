/*
 * Callbacks for purchase outcomes: success passes a Purchase, failure an error text.
 */
package com.synero.billinglib

interface PurchaseListener {
    fun onPurchaseCompleted(purchase: Purchase)
    fun onPurchaseFailed(error: String)
    fun onPurchaseCancelled()
}
