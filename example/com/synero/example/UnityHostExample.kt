/*
 * Plays Unity's part against the plug-in layer, under Robolectric and on the Play Billing stand-in
 * in stubs/: sets the activity, initializes the message bridge with its callback, adds
 * BillingBridge, sends BillingBridge's messages and prints every tag and reply that reaches the
 * callback, then removes the plug-in. Run it with `mvn -B -q -Pexample test`.
 */
package com.synero.example

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.synero.core.internal.UnityMessageBridge
import com.synero.core.internal.UnityPluginManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    private val received = LinkedBlockingQueue<Pair<String, String>>()

    @Test
    fun run() {
        fillCatalogue()
        UnityPluginManager.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        UnityMessageBridge.initialize(object : UnityMessageBridge.Callback {
            override fun callCpp(tag: String, message: String) {
                received.add(tag to message)
            }
        })
        UnityPluginManager.addPlugin("com.synero.BillingBridge")

        send("BillingBridgeInitialize", """{"consumableProductIds":["coins_100","gold_pack"],""" +
            """"nonConsumableProductIds":["remove_ads"],"subscriptionProductIds":["vip_monthly"]}""")
        send("BillingBridgeGetProducts")
        send("BillingBridgePurchase", """{"productId":"coins_100"}""")
        send("BillingBridgeGetNonConsStatus")
        send("BillingBridgeGetSubsStatus")
        UnityPluginManager.removePlugin("com.synero.BillingBridge")
    }

    /** What the store's console holds: a consumable, a non-consumable and a subscription with two offers. */
    private fun fillCatalogue() {
        fun oneTime(price: String, micros: Long) = ProductDetails.OneTimePurchaseOfferDetails(price, micros, "USD")
        val monthly = PricingPhase("$4.99", 4_990_000, "USD", "P1M")
        PlayStore.products.addAll(listOf(
            ProductDetails("coins_100", BillingClient.ProductType.INAPP, "100 Coins", "A bag of coins", oneTime("$0.99", 990_000)),
            ProductDetails("remove_ads", BillingClient.ProductType.INAPP, "Remove Ads", "No more ads", oneTime("$2.99", 2_990_000)),
            ProductDetails("vip_monthly", BillingClient.ProductType.SUBS, "VIP", "Monthly membership", subscriptionOfferDetails = listOf(
                SubscriptionOfferDetails(null, emptyList(), "vip-base", PricingPhases(listOf(monthly))),
                SubscriptionOfferDetails("trial", listOf("free-trial"), "vip-trial",
                    PricingPhases(listOf(PricingPhase("Free", 0, "USD", "P7D"), monthly))),
            )),
        ))
    }

    /** Sends one message as Unity does, then prints what reaches the callback until its reply comes. */
    private fun send(tag: String, message: String = "") {
        println("-> $tag $message")
        UnityMessageBridge.call(tag, message)
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val (replyTag, reply) = received.poll(10, TimeUnit.MILLISECONDS) ?: return@repeat
            println("<- $replyTag $reply")
            if (replyTag == tag) return
        }
        error("No reply to $tag")
    }
}
