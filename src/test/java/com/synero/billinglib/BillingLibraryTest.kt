package com.synero.billinglib

import android.app.Activity
import com.android.billingclient.api.PlayStore
import com.synero.billinglib.BillingTestSupport.held
import com.synero.billinglib.BillingTestSupport.hold
import com.synero.billinglib.BillingTestSupport.idleUntil
import com.synero.billinglib.BillingTestSupport.pumping
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** BillingLibraryImpl's calls that BillingBridge does not reach. */
@RunWith(RobolectricTestRunner::class)
class BillingLibraryTest {
    private val impl = BillingLibraryImpl()
    /**
     * Listener callbacks may add entries off the test thread, so both collections are
     * copy-on-write.
     */
    private val completed = CopyOnWriteArrayList<Purchase>()
    private val changed = CopyOnWriteArrayList<SubscriptionInfo>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        BillingTestSupport.resetStore()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        impl.configureProducts(listOf("coins_100"), listOf("remove_ads"), listOf("vip_monthly"))
        impl.registerPurchaseListener(object : PurchaseListener {
            override fun onPurchaseCompleted(purchase: Purchase) {
                completed.add(purchase)
            }

            override fun onPurchaseFailed(error: String) {}

            override fun onPurchaseCancelled() {}
        })
        impl.registerSubscriptionStatusListener(object : SubscriptionStatusListener {
            override fun onSubscriptionStatusChanged(subscriptionInfo: SubscriptionInfo) {
                changed.add(subscriptionInfo)
            }

            override fun onSubscriptionExpired(subscriptionInfo: SubscriptionInfo) {}

            override fun onSubscriptionRenewed(subscriptionInfo: SubscriptionInfo) {}
        })
    }

    @After
    fun tearDown() {
        impl.destroy()
        PlayStore.buyerPays = false
    }

    /**
     * Checks that the library is not ready before initialize and is ready after. initialize runs
     * through pumping because its work needs the main looper. Products are then fetched, so that
     * purchases can follow.
     */
    private fun ready() {
        assertFalse(impl.isReady)
        assertEquals(BillingResult.Success(Unit), pumping { impl.initialize(activity.application) })
        assertTrue(impl.isReady)
        pumping { impl.getProducts() }
    }

    @Test
    fun withAutoHandlingOffAPurchaseIsReportedUnacknowledged() {
        ready()
        // With automatic handling off, the purchase is expected to reach onPurchaseCompleted
        // unacknowledged, and the store copy stays unacknowledged too.
        impl.setAutoHandlePendingTransactions(false)
        PlayStore.buyerPays = true
        pumping { impl.purchaseProduct(activity, "remove_ads") }
        idleUntil { completed.isNotEmpty() }
        assertFalse(completed.single().isAcknowledged)
        assertFalse(held("remove_ads")!!.isAcknowledged)
    }

    @Test
    fun crashSimulationThrowsBeforeAcknowledging() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Swaps the default uncaught-exception handler so that the simulated crash, thrown off the
        // test thread, is recorded instead of ending the run. The finally block restores the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            ready()
            impl.setCrashSimulationEnabled(true)
            PlayStore.buyerPays = true
            pumping { impl.purchaseProduct(activity, "remove_ads") }
            idleUntil { crashes.isNotEmpty() }
            assertEquals("Simulated crash before purchase acknowledgment", crashes.single().message)
            // The crash is expected before acknowledgement and before the listener hears of the
            // purchase.
            assertFalse(held("remove_ads")!!.isAcknowledged)
            assertTrue(completed.isEmpty())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun consumeAllNonConsumableProductsLeavesConsumables() {
        // remove_ads and coins_100 are held before ready. Only the non-consumable is expected to
        // be consumed away.
        hold("remove_ads")
        hold("coins_100")
        ready()
        assertEquals(BillingResult.Success(Unit), pumping { impl.consumeAllNonConsumableProducts() })
        assertNull(held("remove_ads"))
        assertNotNull(held("coins_100"))
    }

    @Test
    fun pollingReportsChangesUntilStoppedAndDestroyEndsTheConnection() {
        hold("vip_monthly")
        ready()
        // This first check records vip_monthly as the baseline, so polling later reports only
        // pass_weekly.
        pumping { impl.checkSubscriptionStatusChanges() }
        impl.startSubscriptionPolling(20)
        hold("pass_weekly")
        idleUntil { changed.isNotEmpty() }
        assertEquals(listOf("pass_weekly"), changed.map { it.productId })

        impl.stopSubscriptionPolling()
        hold("club")
        // Gives any polling still running time to report club. Since polling has stopped, the
        // count should stay at 1.
        Thread.sleep(200)
        assertEquals(1, changed.size)

        impl.destroy()
        // Once destroy has ended the connection, store calls are expected to return
        // BillingResult.Error.
        assertTrue(pumping { impl.getOwnedInAppProducts() } is BillingResult.Error)
    }
}
