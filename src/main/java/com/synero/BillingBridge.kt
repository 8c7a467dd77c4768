/*
 * Bridges a native C++ layer to an Android billing library through string-keyed async message
 * handlers, with JSON in both directions. Construction registers the handlers, but the library
 * listeners are registered only when the initialize message is handled, so callbacks reach this
 * class only after that. Product, owned-item and subscription queries run on the IO dispatcher and
 * reply with encoded JSON. A purchase request suspends on a shared deferred that the purchase
 * listener or an immediate library error completes. Resolved pending purchases and subscription
 * changes are pushed to C++ asynchronously on a private coroutine scope, and destroy removes
 * handlers and listeners and shuts the library down.
 */
package com.synero

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.core.graphics.Insets
import com.synero.billinglib.BillingLibraryApi
import com.synero.billinglib.BillingLibraryImpl
import com.synero.billinglib.BillingResult
import com.synero.billinglib.PendingPurchaseListener
import com.synero.billinglib.Product
import com.synero.billinglib.Purchase
import com.synero.billinglib.PurchaseListener
import com.synero.billinglib.SubscriptionInfo
import com.synero.billinglib.SubscriptionStatusListener
import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import com.synero.core.IPlugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Android 專用的 BillingBridge
 * 負責與 C++ 層的通訊和計費庫的整合
 */
@Suppress("unused")
class BillingBridge(
    private val _bridge: IMessageBridge,
    private val _logger: ILogger,
    private val _application: Application,
    private var _activity: Activity?,
    insets: Insets
) : IPlugin {

    /**
     * Message names are the prefix joined to a suffix, so K_INITIALIZE is
     * "BillingBridgeInitialize"; the C++ side must use exactly these strings for handlers and
     * notifications to match.
     */
    companion object {
        private val kTag = BillingBridge::class.java.name
        private const val K_PREFIX = "BillingBridge"

        // C++ -> Platform 消息
        private const val K_INITIALIZE = "${K_PREFIX}Initialize"
        private const val K_GET_PRODUCTS = "${K_PREFIX}GetProducts"
        private const val K_PURCHASE = "${K_PREFIX}Purchase"
        /**
         * Suffixes are abbreviated, so this key is "BillingBridgeGetNonConsStatus", not the
         * spelled-out word.
         */
        private const val K_GET_NON_CONSUMABLE_STATUS = "${K_PREFIX}GetNonConsStatus"
        private const val K_GET_SUBSCRIPTIONS_STATUS = "${K_PREFIX}GetSubsStatus"

        // Platform -> C++ 通知
        private const val K_PENDING_ITEM_PROCESSED = "${K_PREFIX}PendingItemProcessed"
        /**
         * Both notifications are sent with callCpp from _scope, never as replies to a C++ request.
         */
        private const val K_UPDATE_SUBSCRIPTIONS_STATUS = "${K_PREFIX}UpdateSubsStatus"

        // Error
        private const val ERR_CANCEL_MSG = "canceled"
        /**
         * Used together with ERR_CANCEL_MSG only in onPurchaseCancelled; other purchase errors are
         * built from the message alone, so this code lets C++ tell a user cancel apart from a
         * failure.
         */
        private const val ERR_CANCEL_CODE = 1
    }

    /**
     * Created once per bridge; destroy() calls its destroy after unregistering this class's
     * listeners.
     */
    private val _api: BillingLibraryApi = BillingLibraryImpl()
    /**
     * ignoreUnknownKeys lets C++ payloads carry extra fields without making decodeFromString throw
     * in initialize or purchase.
     */
    private val _json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * State shared between purchase() and purchaseListener: purchase stores a fresh deferred here
     * and awaits it, the listener completes whatever is stored, and the field is reset to null
     * once the await returns.
     */
    private var _purchaseCompletable: CompletableDeferred<BillingResult<Purchase>>? = null
    /**
     * SupervisorJob keeps one failed broadcast from cancelling the scope or its other broadcasts;
     * each launch also catches its own exceptions.
     */
    private val _scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // region IPlugin

    override fun onCreate(activity: Activity) {
        // purchase() reads this to launch the billing flow, and onDestroy sets it back to null.
        _activity = activity
    }

    /**
     * 清理資源
     */
    override fun destroy() {
        // Tears down handlers, listeners and the billing library; the activity reference is
        // cleared separately in onDestroy.
        deregisterHandlers()
    }

    override fun onDestroy() {
        _activity = null
    }

    /**
     * The start, stop, resume and pause callbacks need no work; only the activity reference and
     * destroy carry state.
     */
    override fun onStart() {
        // No-op
    }

    override fun onStop() {
        // No-op
    }

    override fun onResume() {
        // No-op
    }

    override fun onPause() {
        // No-op
    }

    // endregion

    // region Bridge Communication

    /**
     * 註冊所有消息處理器
     */
    private fun registerHandlers() {
        // Each async handler gets the raw message string and returns the reply string; initialize
        // replies with an empty string even when setup failed, since errors are only logged.
        _bridge.registerAsyncHandler(K_INITIALIZE) {
            initialize(it)
            ""
        }
        // An error or loading result reaches C++ as an empty JSON array, the same reply as an
        // empty catalog.
        _bridge.registerAsyncHandler(K_GET_PRODUCTS) {
            val products = getProducts()
            _json.encodeToString(products)
        }
        // The reply is sent only when the purchase finishes, because purchase suspends until a
        // listener callback or an immediate error completes the deferred.
        _bridge.registerAsyncHandler(K_PURCHASE) {
            val result = purchase(it)
            _json.encodeToString(result)
        }
        _bridge.registerAsyncHandler(K_GET_NON_CONSUMABLE_STATUS) {
            val result = getNonConsumableStatus()
            _json.encodeToString(result)
        }
        _bridge.registerAsyncHandler(K_GET_SUBSCRIPTIONS_STATUS) {
            val result = getSubscriptionsStatus()
            _json.encodeToString(result)
        }
    }

    /**
     * 註銷所有消息處理器
     */
    private fun deregisterHandlers() {
        // Removes the five keys registered in registerHandlers, one call per key.
        _bridge.deregisterHandler(K_INITIALIZE)
        _bridge.deregisterHandler(K_GET_PRODUCTS)
        _bridge.deregisterHandler(K_PURCHASE)
        _bridge.deregisterHandler(K_GET_NON_CONSUMABLE_STATUS)
        _bridge.deregisterHandler(K_GET_SUBSCRIPTIONS_STATUS)

        // Unregister listeners
        _api.unregisterPurchaseListener(purchaseListener)
        _api.unregisterPendingPurchaseListener(pendingPurchaseListener)
        _api.unregisterSubscriptionStatusListener(subscriptionStatusListener)

        // Called last, after this class's three listeners have been unregistered.
        _api.destroy()
    }

    /**
     * 初始化 BillingBridge
     * @param jsonData JSON 格式的配置資料
     */
    private suspend fun initialize(jsonData: String) {
        // Listeners are registered before the configuration is parsed, so they stay registered
        // even if decoding or library setup throws.
        withContext(Dispatchers.IO) {
            // Register listeners
            _api.registerPurchaseListener(purchaseListener)
            _api.registerPendingPurchaseListener(pendingPurchaseListener)
            _api.registerSubscriptionStatusListener(subscriptionStatusListener)

            try {
                // A malformed payload throws into the catch below, which only logs;
                // configureProducts and _api.initialize are then skipped.
                val configuration = _json.decodeFromString<LibraryConfig>(jsonData)
                // Ids go in three positional groups: consumable, non-consumable, then
                // subscription.
                _api.configureProducts(
                    configuration.consumableProductIds,
                    configuration.nonConsumableProductIds,
                    configuration.subscriptionProductIds
                )

                // Initialize billing client
                _api.initialize(_application)
                _api.startSubscriptionPolling()
            } catch (e: Exception) {
                _logger.error("$kTag: Error during initialization: ${e.message}", e)
            }
        }
    }

    /**
     * 廣播已處理的待處理購買到 C++ 層
     */
    private fun broadcastPendingProcessedStatus(purchase: Purchase) {
        // Fire-and-forget: the listener callback returns at once and the call into C++ happens on
        // an IO thread.
        _scope.launch {
            try {
                _bridge.callCpp(K_PENDING_ITEM_PROCESSED, _json.encodeToString(purchase))
            } catch (e: Exception) {
                _logger.error("$kTag: Error broadcasting non-consumable status: ${e.message}", e)
            }
        }
    }

    /**
     * 廣播subscription狀態變更到 C++ 層
     */
    private fun broadcastSubscriptionStatus(ev: SubscriptionEvent) {
        _scope.launch {
            try {
                _bridge.callCpp(K_UPDATE_SUBSCRIPTIONS_STATUS, _json.encodeToString(ev))
            } catch (e: Exception) {
                _logger.error("$kTag: Error broadcasting subscription status: ${e.message}", e)
            }
        }
    }

    // endregion

    // region Purchase Listeners

    /**
     * 購買監聽器
     */
    private val purchaseListener = object : PurchaseListener {
        // Each callback completes the deferred stored in _purchaseCompletable; when the field is
        // null no purchase is waiting and the outcome is dropped by the safe call, and a second
        // complete on the same deferred has no effect, so the first outcome wins.
        @Suppress("TooGenericExceptionCaught")
        override fun onPurchaseCompleted(purchase: Purchase) {
            try {
                Log.d(kTag, "Purchase completed: ${purchase.productId}")
                _purchaseCompletable?.complete(BillingResult.Success(purchase))
            } catch (e: Exception) {
                Log.e(kTag, "Error in onPurchaseCompleted: ${e.message}", e)
            }
        }

        @Suppress("TooGenericExceptionCaught")
        override fun onPurchaseFailed(error: String) {
            try {
                Log.e(kTag, "Purchase failed: $error")
                _purchaseCompletable?.complete(BillingResult.Error(error))
            } catch (e: Exception) {
                Log.e(kTag, "Error in onPurchaseFailed: ${e.message}", e)
            }
        }

        @Suppress("TooGenericExceptionCaught")
        override fun onPurchaseCancelled() {
            try {
                Log.d(kTag, "Purchase cancelled")
                _purchaseCompletable?.complete(BillingResult.Error(ERR_CANCEL_MSG, ERR_CANCEL_CODE))
            } catch (e: Exception) {
                Log.e(kTag, "Error in onPurchaseCancelled: ${e.message}", e)
            }
        }
    }

    /**
     * 待處理購買監聽器
     */
    private val pendingPurchaseListener = object : PendingPurchaseListener {
        // Detection only logs; nothing reaches C++ until the purchase resolves.
        override fun onPendingPurchaseDetected(purchase: Purchase) {
            Log.i(kTag, "Pending purchase detected: ${purchase.productId}")
            // Don't process pending purchases immediately, just log them
        }

        // Only the resolved case is forwarded, as the purchase encoded to JSON under
        // K_PENDING_ITEM_PROCESSED.
        override fun onPendingPurchaseResolved(purchase: Purchase) {
            Log.i(kTag, "Pending purchase resolved: ${purchase.productId}")
            // Process resolved pending purchases
            broadcastPendingProcessedStatus(purchase)
        }

        // Failures are logged only; C++ receives no notification for them.
        override fun onPendingPurchaseFailed(purchase: Purchase, error: String) {
            Log.e(kTag, "Pending purchase failed: ${purchase.productId} - $error")
        }
    }

    /**
     * 訂閱狀態監聽器
     */
    private val subscriptionStatusListener = object : SubscriptionStatusListener {
        // Each subscription callback wraps the info in a SubscriptionEvent tagged
        // "status_changed", "expired" or "renewed", so C++ tells the three apart within one
        // message name.
        override fun onSubscriptionStatusChanged(subscriptionInfo: SubscriptionInfo) {
            Log.i(
                kTag,
                "Subscription status changed: ${subscriptionInfo.productId} - isActive: ${subscriptionInfo.isActive}"
            )

            // Broadcast subscription status update to C++ layer
            broadcastSubscriptionStatus(SubscriptionEvent("status_changed", subscriptionInfo))
        }

        override fun onSubscriptionExpired(subscriptionInfo: SubscriptionInfo) {
            Log.i(kTag, "Subscription expired: ${subscriptionInfo.productId}")
            broadcastSubscriptionStatus(SubscriptionEvent("expired", subscriptionInfo))
        }

        override fun onSubscriptionRenewed(subscriptionInfo: SubscriptionInfo) {
            Log.i(kTag, "Subscription renewed: ${subscriptionInfo.productId}")
            broadcastSubscriptionStatus(SubscriptionEvent("renewed", subscriptionInfo))
        }
    }

    // endregion

    // Runs after the listeners are created so that handlers never see them uninitialized
    init {
        _logger.info("$kTag: constructor begin: application = $_application activity = $_activity")
        registerHandlers()
        _logger.info("$kTag: constructor end")
    }

    // region Billing APIs

    private suspend fun getProducts(): List<Product> {
        return withContext(Dispatchers.IO) {
            when (val result = _api.getProducts()) {
                is BillingResult.Success -> {
                    _logger.info("$kTag: getProducts succeeded: ${result.data.size} products found")
                    result.data
                }

                is BillingResult.Error -> {
                    _logger.error("$kTag: getProducts failed (${result.code}): ${result.message}")
                    emptyList()
                }

                is BillingResult.Loading -> {
                    _logger.info("$kTag: getProducts is loading: ${result.message}")
                    emptyList()
                }
            }
        }
    }

    /**
     * On success the reply carries true, an empty message and the owned products; on a library
     * error it carries false, the library's message and an empty list.
     */
    private suspend fun getNonConsumableStatus(): OwnedInAppProductsResult {
        return withContext(Dispatchers.IO) {
            try {
                when (val result = _api.getOwnedInAppProducts()) {
                    is BillingResult.Success -> {
                        _logger.info("$kTag: getNonConsumableStatus succeeded: ${result.data.size} products found")
                        OwnedInAppProductsResult(true, "", result.data)
                    }

                    is BillingResult.Error -> {
                        _logger.error("$kTag: getNonConsumableStatus failed (${result.code}): ${result.message}")
                        OwnedInAppProductsResult(false, result.message, emptyList())
                    }

                    is BillingResult.Loading -> {
                        // Kotlin's Error is java.lang.Error, which the catch (e: Exception) below
                        // does not catch, so this propagates out of the handler rather than
                        // becoming a failed result.
                        throw Error("Never happens: getNonConsumableStatus should not be loading")
                    }
                }
            } catch (e: Exception) {
                _logger.error("$kTag: getNonConsumableStatus failed: ${e.message}", e)
                OwnedInAppProductsResult(false, "Failed to get non-consumable status: ${e.message}", emptyList())
            }
        }
    }

    /**
     * Same result shape and error handling as getNonConsumableStatus, with subscription entries in
     * place of owned products.
     */
    private suspend fun getSubscriptionsStatus(): SubscriptionResult {
        return withContext(Dispatchers.IO) {
            try {
                when (val result = _api.getSubscriptionStatus()) {
                    is BillingResult.Success -> {
                        _logger.info("$kTag: getSubscriptionsStatus succeeded: ${result.data.size} subscriptions found")
                        SubscriptionResult(true, "", result.data)
                    }

                    is BillingResult.Error -> {
                        _logger.error("$kTag: getSubscriptionsStatus failed (${result.code}): ${result.message}")
                        SubscriptionResult(false, result.message, emptyList())
                    }

                    is BillingResult.Loading -> {
                        throw Error("Never happens: getSubscriptionsStatus should not be loading")
                    }
                }
            } catch (e: Exception) {
                _logger.error("$kTag: getSubscriptionsStatus failed: ${e.message}", e)
                SubscriptionResult(false, "Failed to get subscriptions status: ${e.message}", emptyList())
            }
        }
    }

    /**
     * 解析購買請求並啟動購買流程，返回購買結果
     */
    private suspend fun purchase(jsonData: String): PurchaseResult {
        // Runs on Default; any exception, including a request that fails to decode, becomes
        // PurchaseResult(false, "Purchase failed: ...", null) instead of escaping to the bridge.
        return withContext(Dispatchers.Default) {
            try {
                _logger.info("$kTag: purchase request: jsonData=$jsonData")

                val request = _json.decodeFromString<PurchaseRequest>(jsonData)
                _logger.info("$kTag: purchase request: productId=${request.productId}, offerToken=${request.offerToken}")

                val result = purchase(request.productId, request.offerToken)
                _logger.info("$kTag: purchase result: success=${result.success}, message=${result.message}")
                result
            } catch (e: Exception) {
                _logger.error("$kTag: purchase failed: ${e.message}", e)
                PurchaseResult(false, "Purchase failed: ${e.message}", null)
            }
        }
    }

    /**
     * 啟動購買流程並等待購買回調，返回購買結果
     */
    private suspend fun purchase(productId: String, offerToken: String?): PurchaseResult {
        // With no activity the flow cannot be launched, so the request fails before any deferred
        // is created.
        if (_activity == null) {
            _logger.error("$kTag: purchase failed: activity is null")
            return PurchaseResult(false, "Activity is null", null)
        }
        // The deferred is created before purchaseProduct so a callback fired during that call
        // still finds one to complete.
        _purchaseCompletable = CompletableDeferred()
        when (val response = _api.purchaseProduct(_activity!!, productId, offerToken)) {
            is BillingResult.Success -> {
                _logger.info("$kTag: waiting for purchase callback")
            }

            is BillingResult.Error -> {
                // An immediate library error completes the deferred here, so the await below
                // returns at once instead of waiting for a callback.
                _logger.error("$kTag: purchase failed (${response.code}): ${response.message}")
                _purchaseCompletable?.complete(BillingResult.Error(response.message))
            }

            is BillingResult.Loading -> {
                // Loading is handled like Success: the method goes on to wait for the listener
                // callback.
                _logger.info("$kTag: purchase is loading: ${response.message}")
            }
        }

        // The field is read once into a local so the null check and smart cast hold across the
        // suspending await.
        val completable = _purchaseCompletable
        if (completable == null) {
            _logger.error("$kTag: purchase failed: completable is null")
            return PurchaseResult(false, "Purchase failed: completable is null", null)
        }
        // Suspends with no timeout until a listener callback or the error branch above completes
        // the deferred.
        val result = completable.await()
        // Cleared after the result arrives, so later listener callbacks find no deferred to
        // complete.
        _purchaseCompletable = null
        return when (result) {
            is BillingResult.Success -> {
                _logger.info("$kTag: purchase succeeded: ${result.data.productId}")
                PurchaseResult(true, "", result.data)
            }

            is BillingResult.Error -> {
                _logger.error("$kTag: purchase failed (${result.code}): ${result.message}")
                PurchaseResult(false, result.message, null)
            }

            is BillingResult.Loading -> {
                // As in the status queries, this java.lang.Error is not caught by the catch in
                // purchase(jsonData).
                throw Error("Never happens: purchase should not be loading")
            }
        }
    }

    // endregion
}
