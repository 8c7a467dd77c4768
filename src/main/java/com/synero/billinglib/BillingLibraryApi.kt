/*
 * Defines the contract for a billing client: set it up with initialize, declare product IDs by
 * consumable, non-consumable and subscription type through configureProducts, then query products,
 * buy, consume and read subscription status. Operations that talk to the store are suspend
 * functions returning BillingResult wrappers. Purchase, pending-purchase and subscription-status
 * events reach callers through listeners that are registered and unregistered in pairs. Polling
 * can be started and stopped to drive subscription change checks, and destroy and isReady cover
 * the rest of the lifecycle.
 */
package com.synero.billinglib

import android.app.Activity
import android.content.Context

/**
 * Billing library API for products, purchases and subscriptions.
 */
interface BillingLibraryApi {
    // Business methods
    /**
     * Retrieves the configured products.
     */
    suspend fun getProducts(): BillingResult<List<Product>>

    /**
     * Purchases a product.
     *
     * @param activity Android Activity for billing flow
     * @param productId Product ID to purchase
     * @param offerToken Optional offer token
     */
    suspend fun purchaseProduct(
        activity: Activity,
        productId: String,
        offerToken: String? = null,
    ): BillingResult<Purchase>

    /**
     * Gets list of owned in-app products.
     */
    suspend fun getOwnedInAppProducts(): BillingResult<List<Purchase>>

    /**
     * Consumes all non-consumable products.
     */
    suspend fun consumeAllNonConsumableProducts(): BillingResult<Unit>

    /**
     * Gets subscription status and details for all configured subscriptions.
     */
    suspend fun getSubscriptionStatus(): BillingResult<List<SubscriptionInfo>>

    /**
     * Checks for subscription status changes.
     */
    suspend fun checkSubscriptionStatusChanges()

    /**
     * Starts polling for subscription status changes.
     *
     * @param intervalMs Polling interval in milliseconds (default: 30 seconds)
     */
    fun startSubscriptionPolling(intervalMs: Long = 30_000L)

    /**
     * Stops polling for subscription status changes.
     */
    fun stopSubscriptionPolling()

    /**
     * Registers a listener to be notified of subscription status changes.
     */
    fun registerSubscriptionStatusListener(listener: SubscriptionStatusListener)

    /**
     * Unregisters a subscription status change listener.
     */
    fun unregisterSubscriptionStatusListener(listener: SubscriptionStatusListener)

    /**
     * Configure products for this billing instance.
     *
     * @param consumableProductIds List of consumable product IDs
     * @param nonConsumableProductIds List of non-consumable (one-time purchase) product IDs
     * @param subscriptionProductIds List of subscription product IDs
     */
    fun configureProducts(
        consumableProductIds: List<String>,
        nonConsumableProductIds: List<String>,
        subscriptionProductIds: List<String>
    )

    /**
     * Adds a listener for purchase events; pair each registration with unregisterPurchaseListener
     * to stop notifications.
     */
    fun registerPurchaseListener(listener: PurchaseListener)

    /**
     * Removes a listener added through registerPurchaseListener.
     */
    fun unregisterPurchaseListener(listener: PurchaseListener)

    /**
     * Adds a listener that receives the detected, resolved and failed callbacks of
     * PendingPurchaseListener.
     */
    fun registerPendingPurchaseListener(listener: PendingPurchaseListener)

    /**
     * Removes a listener added through registerPendingPurchaseListener.
     */
    fun unregisterPendingPurchaseListener(listener: PendingPurchaseListener)

    // Lifecycle methods
    /**
     * Initializes the billing client.
     */
    suspend fun initialize(context: Context): BillingResult<Unit>

    /**
     * Lifecycle counterpart to initialize; unlike it, declared as a plain, non-suspending call
     * with no result.
     */
    fun destroy()

    /**
     * Read-only readiness flag of the billing client exposed by this contract.
     */
    val isReady: Boolean

    /**
     * Enables or disables automatic handling of pending transactions.
     *
     * @param enabled Whether to automatically handle pending transactions
     */
    fun setAutoHandlePendingTransactions(enabled: Boolean)

    /**
     * Enables or disables crash simulation for testing.
     *
     * @param enabled Whether to enable crash simulation
     */
    fun setCrashSimulationEnabled(enabled: Boolean)
}
