/*
 * Three callbacks each pass the implementer a SubscriptionInfo for the affected subscription, with
 * no call order imposed here.
 */
package com.synero.billinglib

/**
 * Interface for receiving subscription status changes
 */
interface SubscriptionStatusListener {
    fun onSubscriptionStatusChanged(subscriptionInfo: SubscriptionInfo)
    fun onSubscriptionExpired(subscriptionInfo: SubscriptionInfo)
    fun onSubscriptionRenewed(subscriptionInfo: SubscriptionInfo)
}
