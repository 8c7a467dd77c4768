package com.synero

import android.app.Activity
import androidx.core.graphics.Insets
import com.android.billingclient.api.PlayStore
import com.synero.billinglib.BillingLibraryImpl
import com.synero.billinglib.BillingTestSupport
import com.synero.billinglib.BillingTestSupport.CONFIG
import com.synero.billinglib.BillingTestSupport.DAY
import com.synero.billinglib.BillingTestSupport.held
import com.synero.billinglib.BillingTestSupport.hold
import com.synero.billinglib.BillingTestSupport.idleUntil
import com.synero.billinglib.BillingTestSupport.pumping
import com.synero.billinglib.Product
import com.synero.billinglib.ProductType
import com.synero.billinglib.Purchase
import com.synero.core.Logger
import com.synero.core.internal.PluginManager
import com.synero.core.internal.UnityMessageBridge
import com.synero.core.internal.UnityPluginManager
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** BillingBridge as Unity drives it: messages through UnityMessageBridge, replies and pushes on its callback. */
@RunWith(RobolectricTestRunner::class)
class BillingBridgeTest {
    private val plugin = "com.synero.BillingBridge"
    /**
     * Holds every (tag, message) pair that reaches the callback. It is a copy-on-write list
     * because replies may be added off the test thread while the test reads and removes entries.
     */
    private val received = CopyOnWriteArrayList<Pair<String, String>>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Resets the store before the plug-in starts, so every test begins with the same catalogue
        // and no held purchases. A test that needs purchases already held calls hold before start.
        BillingTestSupport.resetStore()
        UnityMessageBridge.initialize(object : UnityMessageBridge.Callback {
            override fun callCpp(tag: String, message: String) {
                received.add(tag to message)
            }
        })
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity must be set before any addPlugin, because PluginManager reads its lateinit
        // `activity` when it builds a plug-in.
        UnityPluginManager.setActivity(activity)
    }

    @After
    fun tearDown() {
        // Removes the plug-in so the next test's start adds a new instance. buyerPays is reset
        // because PlayStore's state outlives a single test.
        UnityPluginManager.removePlugin(plugin)
        PlayStore.buyerPays = false
    }

    private fun start(config: String = CONFIG) {
        UnityPluginManager.addPlugin(plugin)
        // Expects Initialize to reply "" even for a malformed config;
        // malformedInitializeLeavesEverythingNotReady relies on this.
        assertEquals("", send("BillingBridgeInitialize", config))
    }

    /**
     * Idles the main looper until a message with this tag has arrived, then removes that one
     * entry. A later wait on the same tag, such as the second BillingBridgeUpdateSubsStatus push,
     * therefore gets the next message. found!! cannot fail here, because idleUntil throws when the
     * condition is never met.
     */
    private fun awaitMessage(tag: String): String {
        var found: Pair<String, String>? = null
        idleUntil {
            found = received.firstOrNull { it.first == tag }
            found != null
        }
        received.remove(found)
        return found!!.second
    }

    private fun send(tag: String, message: String = ""): String {
        // These tags are answered asynchronously. `call` itself returns "", and the real reply is
        // the message that later arrives on the callback under the same tag.
        assertEquals("", UnityMessageBridge.call(tag, message))
        return awaitMessage(tag)
    }

    private fun products() = Json.decodeFromString<List<Product>>(send("BillingBridgeGetProducts"))

    private fun purchase(request: String) = Json.decodeFromString<PurchaseResult>(send("BillingBridgePurchase", request))

    /**
     * Reads PluginManager's plug-in map and the live BillingBridge's _api field through
     * reflection. This lets a test run checkSubscriptionStatusChanges itself instead of waiting
     * for the bridge's polling.
     */
    private fun api(): BillingLibraryImpl {
        val plugins = PluginManager::class.java.getDeclaredField("_plugins").apply { isAccessible = true }
            .get(PluginManager.instance) as Map<*, *>
        return BillingBridge::class.java.getDeclaredField("_api").apply { isAccessible = true }
            .get(plugins[plugin]) as BillingLibraryImpl
    }

    @Test
    fun productsFollowTheConfigAndTheCatalogue() {
        start()
        // Keys the products by title, because the test expects each subscription offer to appear
        // as its own entry with a distinct title.
        val products = products().associateBy { it.title }

        val coins = products.getValue("100 Coins")
        assertEquals("$0.99", coins.formattedPrice)
        // priceAmountMicros is expected in whole currency units: 990_000 micros in the catalogue
        // comes back as 0.99.
        assertEquals(0.99f, coins.priceAmountMicros, 0.0001f)
        assertEquals("USD", coins.currencyCode)
        assertEquals(ProductType.Consumable, coins.productType)
        assertEquals(ProductType.NonConsumable, products.getValue("Remove Ads").productType)

        // The offer without an offer id is expected to be titled "VIP - Base Plan", with the offer
        // token "vip-base" from the catalogue.
        val base = products.getValue("VIP - Base Plan")
        assertEquals(ProductType.Subscription, base.productType)
        assertEquals("P1M", base.billingPeriod)
        assertEquals("vip-base", base.offerToken)
        // The trial offer is named after its tag "free-trial". It is expected to show its first
        // pricing phase (Free, P1W), not the later $4.99 P1M phase.
        val trial = products.getValue("VIP - Offer: free-trial")
        assertEquals("Free", trial.formattedPrice)
        assertEquals("P1W", trial.billingPeriod)
        assertEquals("vip-trial", trial.offerToken)

        // gold_pack is in CONFIG as a consumable but is missing from the catalogue. It still
        // appears, inactive, with "N/A" as its price and the type taken from the config.
        val missing = products.getValue("Gold Pack")
        assertFalse(missing.isActive)
        assertEquals("N/A", missing.formattedPrice)
        assertEquals(ProductType.Consumable, missing.productType)
        // The 7 entries are coins_100, gold_pack, remove_ads, the two vip_monthly offers,
        // pass_weekly and club.
        assertEquals(7, products.size)
    }

    @Test
    fun malformedInitializeLeavesEverythingNotReady() {
        // A config that is not valid JSON leaves the client unready. Every later query is expected
        // to answer with its empty or "not ready" form.
        start("{not json")
        assertEquals("[]", send("BillingBridgeGetProducts"))
        val owned = Json.decodeFromString<OwnedInAppProductsResult>(send("BillingBridgeGetNonConsStatus"))
        assertEquals(OwnedInAppProductsResult(false, "Billing client not ready", emptyList()), owned)
        val subs = Json.decodeFromString<SubscriptionResult>(send("BillingBridgeGetSubsStatus"))
        assertEquals(SubscriptionResult(false, "Billing client not ready", emptyList()), subs)
    }

    @Test
    fun unpaidPurchaseIsCanceled() {
        start()
        // Fetches the catalogue through the bridge before any purchase is requested.
        products()
        val result = purchase("""{"productId":"coins_100"}""")
        // With PlayStore.buyerPays false, the purchase is expected to come back as canceled and
        // the store to keep no purchase.
        assertEquals(PurchaseResult(false, "canceled", null), result)
        assertTrue(PlayStore.purchases.isEmpty())
    }

    @Test
    fun purchaseRequestsThatCannotStart() {
        start()
        products()
        assertEquals("Product not found: nope", purchase("""{"productId":"nope"}""").message)
        // A request that is not valid JSON is expected to fail with a "Purchase failed: " prefix
        // rather than "Product not found".
        assertTrue(purchase("{").message!!.startsWith("Purchase failed: "))

        // Builds a second BillingBridge with a null activity on the shared bridge. MessageBridge
        // keeps one handler per tag, so the next purchase is expected to reach this instance and
        // answer "Activity is null".
        BillingBridge(PluginManager.instance.bridge, Logger("test"), activity.application, null, Insets.NONE)
        assertEquals(PurchaseResult(false, "Activity is null", null), purchase("""{"productId":"coins_100"}"""))
    }

    @Test
    fun paidPurchasesAreAcknowledgedConsumablesConsumed() {
        start()
        products()
        PlayStore.buyerPays = true

        val coins = purchase("""{"productId":"coins_100"}""")
        assertTrue(coins.success)
        assertEquals("coins_100", coins.purchase!!.productId)
        // A paid consumable is expected to be consumed, so the store no longer holds it.
        assertNull(held("coins_100"))

        val ads = purchase("""{"productId":"remove_ads"}""")
        assertTrue(ads.success)
        // A paid non-consumable is expected to stay held and be acknowledged.
        assertTrue(held("remove_ads")!!.isAcknowledged)
        val owned = Json.decodeFromString<OwnedInAppProductsResult>(send("BillingBridgeGetNonConsStatus"))
        assertTrue(owned.success)
        assertEquals(listOf("remove_ads"), owned.products.map { it.productId })
        assertTrue(owned.products.single().isAcknowledged)
    }

    @Test
    fun subscriptionStatusFollowsExpiryAndGraceRules() {
        // All three purchases are held at time 5,000. Each expected expiry is that time plus the
        // plan's period, for example 5,000 + 30 × 86,400,000 = 2,592,005,000 for the monthly plan.
        hold("vip_monthly", time = 5_000L)
        hold("pass_weekly", time = 5_000L)
        hold("club", time = 5_000L)
        start()
        products()

        val result = Json.decodeFromString<SubscriptionResult>(send("BillingBridgeGetSubsStatus"))
        assertTrue(result.success)
        val subs = result.subscriptions.associateBy { it.productId }
        val vip = subs.getValue("vip_monthly")
        // The expected title differs from the catalogue title "VIP".
        assertEquals("Vip Monthly", vip.title)
        assertEquals(5_000L + 30 * DAY, vip.expiryTime)
        // Only the monthly plan is expected to carry a grace period of 7 days; the weekly one has
        // none.
        assertEquals(7 * DAY, vip.gracePeriodDurationMillis)
        assertEquals(5_000L + 7 * DAY, subs.getValue("pass_weekly").expiryTime)
        assertNull(subs.getValue("pass_weekly").gracePeriodDurationMillis)
        assertEquals(5_000L + 365 * DAY, subs.getValue("club").expiryTime)
    }

    @Test
    fun subscriptionChangesBetweenChecksArePushed() {
        hold("vip_monthly")
        start()
        val api = api()
        // The bridge's own polling takes the first check, the baseline.
        val baseline = BillingLibraryImpl::class.java.getDeclaredField("lastSubscriptionStatuses").apply { isAccessible = true }
        // Waits until the bridge's own first check has stored its statuses, so the manual checks
        // below compare against vip_monthly alone.
        idleUntil { (baseline.get(api) as List<*>).isNotEmpty() }

        // Adding pass_weekly after the baseline should produce exactly one status_changed push,
        // for that product.
        hold("pass_weekly")
        pumping { api.checkSubscriptionStatusChanges() }
        val appeared = Json.decodeFromString<SubscriptionEvent>(awaitMessage("BillingBridgeUpdateSubsStatus"))
        assertEquals("status_changed", appeared.reason)
        assertEquals("pass_weekly", appeared.subscriptionInfo.productId)

        PlayStore.purchases.remove(held("pass_weekly"))
        val vip = held("vip_monthly")!!
        // Replaces the held vip_monthly purchase in place with a copy that no longer auto-renews,
        // keeping its position in the list.
        PlayStore.purchases[PlayStore.purchases.indexOf(vip)] = vip.copy(isAutoRenewing = false)
        pumping { api.checkSubscriptionStatusChanges() }
        // This check should push two events: vip_monthly changed and pass_weekly expired. They are
        // keyed by product id because their order is not assumed.
        val events = List(2) { Json.decodeFromString<SubscriptionEvent>(awaitMessage("BillingBridgeUpdateSubsStatus")) }
            .associateBy { it.subscriptionInfo.productId }
        assertEquals("status_changed", events.getValue("vip_monthly").reason)
        assertFalse(events.getValue("vip_monthly").subscriptionInfo.isAutoRenewing)
        assertEquals("expired", events.getValue("pass_weekly").reason)
        assertFalse(events.getValue("pass_weekly").subscriptionInfo.isActive)
    }

    @Test
    fun unacknowledgedPurchaseAtStartUpIsProcessedAndPushed() {
        // An unacknowledged purchase is held before start. Initialization is expected to
        // acknowledge it in the store and push it under BillingBridgePendingItemProcessed.
        hold("remove_ads", acknowledged = false)
        start()
        val processed = Json.decodeFromString<Purchase>(awaitMessage("BillingBridgePendingItemProcessed"))
        assertEquals("remove_ads", processed.productId)
        assertTrue(held("remove_ads")!!.isAcknowledged)
    }
}
