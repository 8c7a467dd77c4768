package com.synero.billinglib

/**
 * Listener interface for pending purchase operations.
 */
interface PendingPurchaseListener {
    /**
     * Called when a pending purchase is detected.
     */
    fun onPendingPurchaseDetected(purchase: Purchase)

    /**
     * Called when a pending purchase has been successfully processed.
     */
    fun onPendingPurchaseResolved(purchase: Purchase)

    /**
     * Called when a pending purchase could not be processed or failed.
     */
    fun onPendingPurchaseFailed(
        purchase: Purchase,
        error: String,
    )
}
