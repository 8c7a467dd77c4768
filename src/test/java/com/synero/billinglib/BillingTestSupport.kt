package com.synero.billinglib

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase as PlayPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Fills the billing stand-in as the store's console would, and runs calls that need the main looper. */
object BillingTestSupport {
    /**
     * One day in milliseconds: 86,400,000.
     */
    const val DAY = 24 * 60 * 60 * 1000L

    fun resetStore() {
        PlayStore.buyerPays = false
        PlayStore.purchases.clear()
        PlayStore.products.clear()
        // vip_monthly carries two offers: a trial (Free for P1W, then $4.99 for P1M) and a base
        // plan. pass_weekly (P1W) and club (P1Y) have one base offer each.
        PlayStore.products.addAll(
            listOf(
                inApp("coins_100", "100 Coins", "$0.99", 990_000),
                inApp("remove_ads", "Remove Ads", "$2.99", 2_990_000),
                subscription(
                    "vip_monthly", "VIP",
                    SubscriptionOfferDetails("trial", listOf("free-trial"), "vip-trial",
                        PricingPhases(listOf(phase("Free", 0, "P1W"), phase("$4.99", 4_990_000, "P1M")))),
                    SubscriptionOfferDetails(null, emptyList(), "vip-base", PricingPhases(listOf(phase("$4.99", 4_990_000, "P1M")))),
                ),
                subscription("pass_weekly", "Pass",
                    SubscriptionOfferDetails(null, emptyList(), "pass-base", PricingPhases(listOf(phase("$1.99", 1_990_000, "P1W"))))),
                subscription("club", "Club",
                    SubscriptionOfferDetails(null, emptyList(), "club-base", PricingPhases(listOf(phase("$29.99", 29_990_000, "P1Y"))))),
            ),
        )
    }

    /**
     * Lists gold_pack as a consumable on purpose, even though the catalogue lacks it, so tests can
     * see how a missing product is reported.
     */
    const val CONFIG = """{"consumableProductIds":["coins_100","gold_pack"],"nonConsumableProductIds":["remove_ads"],""" +
        """"subscriptionProductIds":["vip_monthly","pass_weekly","club"]}"""

    private fun inApp(id: String, title: String, price: String, micros: Long) =
        ProductDetails(id, BillingClient.ProductType.INAPP, title, "$title for the game",
            ProductDetails.OneTimePurchaseOfferDetails(price, micros, "USD"))

    private fun subscription(id: String, title: String, vararg offers: SubscriptionOfferDetails) =
        ProductDetails(id, BillingClient.ProductType.SUBS, title, "$title membership", subscriptionOfferDetails = offers.toList())

    private fun phase(price: String, micros: Long, period: String) = PricingPhase(price, micros, "USD", period)

    /** A purchase the store already holds, as if bought before this start. */
    fun hold(productId: String, acknowledged: Boolean = true, time: Long = 1_000_000L): PlayPurchase =
        PlayPurchase(listOf(productId), "GPA.$productId", "token-$productId", time,
            PlayPurchase.PurchaseState.PURCHASED, acknowledged, isAutoRenewing = true)
            .also { PlayStore.purchases.add(it) }

    /**
     * Returns the first held purchase whose first product id matches, or null when the store holds
     * none.
     */
    fun held(productId: String) = PlayStore.purchases.find { it.products.first() == productId }

    /** Runs [block] off the main thread while the main looper is idled, so Dispatchers.Main work proceeds. */
    fun <T> pumping(block: suspend () -> T): T {
        // Runs the block on Dispatchers.IO, so the test thread stays free to idle the main looper.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        idleUntil { result.isCompleted }
        // By this point the result is complete, so await does not block. It returns the value or
        // rethrows the block's exception.
        return runBlocking { result.await() }
    }

    fun idleUntil(condition: () -> Boolean) {
        repeat(1000) {
            // The condition is checked before idling, so a condition that already holds returns at
            // once.
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            // There are up to 1000 rounds of idle plus a 10 ms sleep, about 10 s in all, before
            // the AssertionError.
            Thread.sleep(10)
        }
        throw AssertionError("Condition not reached")
    }
}
