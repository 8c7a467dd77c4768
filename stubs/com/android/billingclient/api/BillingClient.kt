/*
 * Stand-in for Play Billing's BillingClient (com.android.billingclient.api), which works only
 * through the Play Store's billing service on a device. Only the members this project calls, done
 * for real in memory against PlayStore: the catalogue and the held purchases. The buyer never pays
 * unless a test sets PlayStore.buyerPays, so a billing flow ends in USER_CANCELED by default.
 * The library jar ships none of it; the game links the real library.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The store's side: the catalogue that its console fills and the purchases that it holds. */
object PlayStore {
    val products = CopyOnWriteArrayList<ProductDetails>()
    val purchases = CopyOnWriteArrayList<Purchase>()

    @Volatile
    var buyerPays = false

    internal fun typeOf(purchase: Purchase): String? =
        products.find { it.productId == purchase.products.firstOrNull() }?.productType
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val _listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var _listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { _listener = listener }

        /**
         * The argument is ignored and build does not require this call, while the real builder's
         * build throws when pending purchases were never enabled.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun build() = BillingClient(checkNotNull(_listener) { "A PurchasesUpdatedListener is required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    @Volatile
    private var _connected = false

    private fun result(code: Int, message: String = "") =
        if (_connected) BillingResult(code, message)
        else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected")

    /**
     * Connects at once and calls the listener on the calling thread, before this method returns,
     * where the real client binds to the Play service and reports later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        _connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        _connected = false
    }

    /**
     * Answers on the calling thread before returning; while disconnected it still hands over the
     * matching products, with the SERVICE_DISCONNECTED code.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = PlayStore.products.filter { details ->
            params.productList.any { it.productId == details.productId && it.productType == details.productType }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val held = PlayStore.purchases.filter { PlayStore.typeOf(it) == params.productType }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val index = PlayStore.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
        if (!_connected || index < 0) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"))
            return
        }
        PlayStore.purchases[index] = PlayStore.purchases[index].copy(isAcknowledged = true)
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = _connected && PlayStore.purchases.removeIf { it.purchaseToken == params.purchaseToken }
        val code = if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(result(code, if (consumed) "" else "Unknown purchase token"), params.purchaseToken)
    }

    /** Returns at once; the flow's outcome reaches the PurchasesUpdatedListener on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.first().productDetails
        if (PlayStore.products.none { it.productId == details.productId }) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Product not in the catalogue: ${details.productId}")
        }
        val launched = result(BillingResponseCode.OK)
        if (launched.responseCode != BillingResponseCode.OK) return launched
        Handler(Looper.getMainLooper()).post {
            if (!PlayStore.buyerPays) {
                _listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The buyer did not pay"), null)
                return@post
            }
            val purchase = Purchase(
                products = listOf(details.productId),
                orderId = "GPA.${UUID.randomUUID()}",
                purchaseToken = UUID.randomUUID().toString(),
                purchaseTime = System.currentTimeMillis(),
                purchaseState = Purchase.PurchaseState.PURCHASED,
                isAutoRenewing = details.productType == ProductType.SUBS,
            )
            PlayStore.purchases.add(purchase)
            _listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return launched
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    suspendCoroutine { continuation ->
        queryPurchasesAsync(params) { billingResult, purchases ->
            continuation.resume(PurchasesResult(billingResult, purchases))
        }
    }
