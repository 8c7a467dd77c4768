/*
 * Wraps the Google Play BillingClient behind BillingLibraryApi and turns its callbacks into
 * suspend results and listener notifications. initialize builds the client and suspends until
 * onBillingSetupFinished resumes the stored continuation; from then on isReady gates the query,
 * purchase and consume methods. getProducts fills productDetailsCache, which purchaseProduct and
 * the grace-period lookup both search, so it must run before them. Purchases arrive through
 * onPurchasesUpdated or the startup check, may be acknowledged (and consumed when configured as
 * consumable), and end at the registered listeners. A polling coroutine repeatedly compares
 * subscription lists and reports new, changed and vanished subscriptions.
 */
package com.synero.billinglib

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.synero.core.Platform
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import com.android.billingclient.api.BillingResult as PlayBillingResult
import com.android.billingclient.api.Purchase as PlayPurchase

/**
 * Acts as its own PurchasesUpdatedListener and BillingClientStateListener, so the one instance
 * receives both purchase updates and connection events from the client it builds in initialize.
 * The state below is shared between those callbacks, suspend methods running on IO and Main, and
 * the polling coroutine.
 */
class BillingLibraryImpl :
    BillingLibraryApi,
    PurchasesUpdatedListener,
    BillingClientStateListener {
    companion object {
        private const val TAG = "BillingLibraryImpl"
    }

    /**
     * Assigned only in initialize. Touching it before that throws
     * UninitializedPropertyAccessException, which is why destroy checks isInitialized first. The
     * other users check isReady, which can only become true after this is set.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set as soon as the client is built, before the connection result arrives, and never cleared
     * in this class. Any later initialize call therefore takes the early Success branch, even if
     * setup failed.
     */
    private var isInitialized = false
    /**
     * True only from an OK setup result until a disconnect. While it is false, getProducts,
     * purchaseProduct, the subscription queries and consumption return an error or do nothing.
     */
    override var isReady = false
        private set
    private var context: Context? = null

    /**
     * Null while polling is stopped. Together with isPollingEnabled it lets
     * startSubscriptionPolling avoid starting a duplicate, and lets restorePollingIfNeeded detect
     * a loop that ended while polling was still enabled.
     */
    private var pollingJob: Job? = null
    private var isPollingEnabled = false
    /**
     * Remembered so restorePollingIfNeeded can restart with the interval last passed to
     * startSubscriptionPolling.
     */
    private var pollingInterval = 30_000L // Default 30 seconds
    /**
     * Baseline for change detection: the list from the last successful check. An empty list counts
     * as no baseline, so nothing is reported while it is empty.
     */
    private var lastSubscriptionStatuses: List<SubscriptionInfo> = emptyList()

    /**
     * Set by configureProducts and empty until then. In that state getProducts returns an empty
     * list and nothing is treated as consumable. Membership here decides the reported Product type
     * and whether a purchase is consumed after acknowledgement.
     */
    private var consumableProductIds: List<String> = emptyList()
    private var nonConsumableProductIds: List<String> = emptyList()
    private var subscriptionProductIds: List<String> = emptyList()
    /**
     * Raw Play details from the last successful getProducts call. purchaseProduct and
     * getGracePeriodDuration search it by productId, so both find nothing until getProducts has
     * succeeded.
     */
    private var productDetailsCache: List<ProductDetails> = emptyList()

    /**
     * Sets ignore a listener registered twice and notify in registration order; destroy clears all
     * three.
     */
    private val purchaseListeners = mutableSetOf<PurchaseListener>()
    private val pendingPurchaseListeners = mutableSetOf<PendingPurchaseListener>()
    private val subscriptionStatusListeners = mutableSetOf<SubscriptionStatusListener>()
    private var crashSimulationEnabled = false
    /**
     * When true, unacknowledged PURCHASED purchases are acknowledged by this class. When false,
     * onPurchasesUpdated hands them straight to onPurchaseCompleted, and the startup path leaves
     * them with only the onPendingPurchaseDetected notification.
     */
    private var autoHandlePendingTransactions = true // Default to auto handling

    /**
     * Holds the suspended initialize call between startConnection and the setup callback. It is
     * nulled after each resume, so a second setup callback or destroy cannot resume it twice.
     */
    internal var initializationContinuation: Continuation<BillingResult<Unit>>? = null

    /**
     * Switches to IO and suspends until the setup callback resumes the continuation. It returns at
     * once when the library is already initialized or when building the client throws.
     */
    override suspend fun initialize(context: Context): BillingResult<Unit> =
        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                if (isInitialized) {
                    Log.w(TAG, "Billing library already initialized")
                    continuation.resume(BillingResult.Success(Unit))
                    return@suspendCancellableCoroutine
                }
                // Only the application context is stored, so the field never holds an Activity.
                this@BillingLibraryImpl.context = context.applicationContext

                try {
                    // The builder receives the original context argument, while the field above
                    // keeps its application context. This instance is registered as the purchases
                    // listener, so flow results come back through onPurchasesUpdated.
                    billingClient = BillingClient
                        .newBuilder(context)
                        .setListener(this@BillingLibraryImpl)
                        .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build(),
                        ).build()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to create BillingClient: ${e.message}")
                    continuation.resume(BillingResult.Error("Failed to create BillingClient: ${e.message}"))
                    return@suspendCancellableCoroutine
                }

                isInitialized = true
                Log.d(TAG, "Billing library initialized, starting connection...")

                // Store continuation to resume when onBillingSetupFinished is called
                initializationContinuation = continuation

                // Clean up if coroutine is cancelled
                continuation.invokeOnCancellation(InitializationCancelHandler(this@BillingLibraryImpl))

                // Must come after the continuation is stored: the setup callback may arrive at any
                // time after this call, and it resumes whatever initializationContinuation holds
                // at that moment.
                billingClient.startConnection(this@BillingLibraryImpl)
            }
        }

    override fun configureProducts(
        consumableProductIds: List<String>,
        nonConsumableProductIds: List<String>,
        subscriptionProductIds: List<String>
    ) {
        this.consumableProductIds = consumableProductIds
        this.nonConsumableProductIds = nonConsumableProductIds
        this.subscriptionProductIds = subscriptionProductIds
        Log.d(TAG, "Products configured - Consumable: ${consumableProductIds.size}, Non-consumable: ${nonConsumableProductIds.size}, Subs: ${subscriptionProductIds.size}")
    }

    /**
     * If this runs while no initialize call is waiting, the ?. call skips the resume, and only
     * isReady and the startup check are affected.
     */
    override fun onBillingSetupFinished(billingResult: PlayBillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isReady = true
            Log.d(TAG, "Billing setup finished successfully")

            // Check for pending purchases on startup
            checkPendingPurchasesOnStartup()

            // Resume the initialization continuation
            initializationContinuation?.resume(BillingResult.Success(Unit))
            initializationContinuation = null
        } else {
            isReady = false
            val errorMessage = "Billing setup failed: ${billingResult.debugMessage}"
            Log.e(TAG, errorMessage)

            // Resume with error
            initializationContinuation?.resume(BillingResult.Error(errorMessage))
            initializationContinuation = null
        }
    }

    /**
     * From here on, every ready-checked call fails. The only startConnection call in this class is
     * in initialize, which returns early once isInitialized is set.
     */
    override fun onBillingServiceDisconnected() {
        isReady = false
        Log.w(TAG, "Billing service disconnected")
        // No automatic reconnection here
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the startup check and the
     * polling loop run independently. destroy cancels the polling job but not this scope.
     */
    private val pollingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun checkPendingPurchasesOnStartup() {
        Log.d(TAG, "Checking for pending purchases on startup...")

        // Both queries use the suspending queryPurchasesAsync extension and run one after the
        // other. A non-OK result for one type leaves that type out instead of failing the whole
        // check.
        pollingScope.launch {
            try {
                // Query both in-app and subscription products
                val inAppQuery = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                )
                val subsQuery = billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                )

                val allPurchases = mutableListOf<PlayPurchase>()
                if (inAppQuery.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(inAppQuery.purchasesList)
                }
                if (subsQuery.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(subsQuery.purchasesList)
                }

                // Keep everything that is not purchased and already acknowledged
                val pendingPurchases = allPurchases.filter { purchase ->
                    !(purchase.purchaseState == PlayPurchase.PurchaseState.PURCHASED && purchase.isAcknowledged)
                }

                if (pendingPurchases.isNotEmpty()) {
                    Log.i(TAG, "Found ${pendingPurchases.size} pending purchases on startup")
                    pendingPurchasesCache = pendingPurchases
                    hasPendingPurchases = true

                    // Process pending purchases
                    processPendingPurchases(pendingPurchases)
                } else {
                    Log.d(TAG, "No pending purchases found on startup")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking pending purchases on startup", e)
            }
        }
    }

    /**
     * Entries from the startup check, removed by purchaseToken when acknowledgePurchase succeeds.
     * Acknowledgements that start from onPurchasesUpdated filter it too, which changes nothing
     * when the token is absent.
     */
    private var pendingPurchasesCache: List<PlayPurchase> = emptyList()
    private var hasPendingPurchases = false

    /**
     * Process and handle pending purchases found during startup
     */
    private fun processPendingPurchases(pendingPurchases: List<PlayPurchase>) {
        // Every purchase, whatever its state, is first reported through onPendingPurchaseDetected;
        // its state then only decides whether this class acts on it.
        pendingPurchases.forEach { purchase ->
            Log.i(TAG, "Processing pending purchase: ${purchase.products.joinToString()}")

            // Convert to library format
            val libraryPurchase = convertToLibraryPurchase(purchase)

            // Notify pending purchase listeners
            pendingPurchaseListeners.forEach { listener ->
                listener.onPendingPurchaseDetected(libraryPurchase)
            }

            // Handle based on purchase state
            when (purchase.purchaseState) {
                PlayPurchase.PurchaseState.PENDING -> {
                    Log.i(TAG, "Purchase is still pending payment confirmation: ${purchase.products.joinToString()}")
                    // Keep waiting for completion
                }
                PlayPurchase.PurchaseState.PURCHASED -> {
                    // Acknowledged PURCHASED entries were filtered out earlier, so this is false
                    // only when auto handling is off; then nothing happens beyond the detected
                    // notification.
                    if (!purchase.isAcknowledged && autoHandlePendingTransactions) {
                        // Process acknowledgment automatically for pending purchases
                        acknowledgePurchase(purchase, fromPending = true)
                    }
                    // For manual handling, the app will be notified via onPendingPurchaseDetected
                }
                else -> {
                    Log.w(TAG, "Purchase in unknown state: ${purchase.purchaseState}")
                }
            }
        }
    }

    /**
     * The outcome arrives later in the callback, after this call returns, so callers learn it only
     * through listeners. fromPending decides whether pending listeners also hear resolved or
     * failed, on top of the main notification.
     */
    private fun acknowledgePurchase(purchase: PlayPurchase, fromPending: Boolean) {
        Log.d(TAG, "Acknowledging purchase: ${purchase.products.joinToString()}")

        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
            val libraryPurchase = convertToLibraryPurchase(purchase)

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase acknowledged successfully: ${purchase.products.joinToString()}")

                // Remove from pending cache
                pendingPurchasesCache = pendingPurchasesCache.filter {
                    it.purchaseToken != purchase.purchaseToken
                }

                // Consume only for consumable products (NOT subscriptions!)
                val productId = purchase.products.firstOrNull()
                if (productId != null && consumableProductIds.contains(productId)) {
                    Log.d(TAG, "Product $productId is consumable, consuming after acknowledgment...")
                    // Fire-and-forget: the listeners below are notified before the consume result
                    // arrives, and a failed consume is only logged.
                    consumeProductInternal(purchase.purchaseToken, productId)
                } else {
                    Log.d(TAG, "Product $productId is non-consumable, not consuming")
                }

                // Notify listeners based on whether it was from pending
                if (fromPending) {
                    pendingPurchaseListeners.forEach { listener ->
                        listener.onPendingPurchaseResolved(libraryPurchase)
                    }
                }

                // Always notify main purchase listeners
                purchaseListeners.forEach { listener ->
                    listener.onPurchaseCompleted(libraryPurchase)
                }
            } else {
                // On failure the main purchase listeners get nothing. When fromPending is false,
                // no listener hears about the failure at all, only the log.
                Log.e(TAG, "Failed to acknowledge purchase: ${billingResult.debugMessage}")

                if (fromPending) {
                    pendingPurchaseListeners.forEach { listener ->
                        listener.onPendingPurchaseFailed(libraryPurchase, billingResult.debugMessage)
                    }
                }
            }
        }
    }

    /**
     * Simulate app crash after purchase completion for testing
     */
    private fun simulateAppCrash() {
        // The exception is thrown in a new scope with no handler, so it reaches the thread's
        // uncaught exception handler, which on Android ends the process. The caller has not
        // acknowledged the purchase, so a later startup check can still find it.
        Log.w(TAG, "CRASH SIMULATION: Terminating app to simulate crash before acknowledgment")

        CoroutineScope(Dispatchers.IO).launch {
            throw RuntimeException("Simulated crash before purchase acknowledgment")
        }
    }

    /**
     * Builds products from one details query per non-empty type list and adds configured ids that
     * Play does not return as inactive placeholders. A second pair of queries then refills
     * productDetailsCache. A thrown exception becomes an Error and leaves the previous cache in
     * place.
     */
    override suspend fun getProducts(): BillingResult<List<Product>> {
        if (!isReady) {
            return BillingResult.Error("Billing client not ready")
        }

        return try {
            val allProducts = mutableListOf<Product>()

            // Query in-app products
            val allInappIds = consumableProductIds + nonConsumableProductIds
            // Consumable and non-consumable ids share one INAPP query; the Product type is decided
            // later from consumableProductIds.
            if (allInappIds.isNotEmpty()) {
                val inappProductsResponse = queryProductDetailsInternal(allInappIds, BillingClient.ProductType.INAPP)
                allProducts.addAll(convertToLibraryProducts(inappProductsResponse.productDetailsList))
            }

            // Query subscription products
            if (subscriptionProductIds.isNotEmpty()) {
                // A subscription yields one Product per offer, so the same productId can appear
                // several times in the result.
                val subsProductsResponse = queryProductDetailsInternal(subscriptionProductIds, BillingClient.ProductType.SUBS)
                allProducts.addAll(convertToLibraryProducts(subsProductsResponse.productDetailsList))
            }

            // Find products that are configured but not returned by Google Play (inactive products)
            val allConfiguredIds = (consumableProductIds + nonConsumableProductIds + subscriptionProductIds)
            // Example: configured [a, b, s], with Play returning a and two offers of s, gives
            // returned ids {a, s} and inactive [b]. An INAPP entry without one-time offer details
            // is skipped during conversion, so it also ends up here as inactive.
            val returnedProductIds = allProducts.map { it.productId }.toSet()
            val inactiveProductIds = allConfiguredIds.filter { it !in returnedProductIds }

            if (inactiveProductIds.isNotEmpty()) {
                val inactiveProducts = createInactiveProducts(inactiveProductIds)
                allProducts.addAll(inactiveProducts)
            }

            // Store product details for purchase flow
            val allProductDetailsList = mutableListOf<ProductDetails>()

            // This second round feeds only the cache. The cache keeps every ProductDetails Play
            // returned, including INAPP entries that produced no Product.
            val inappDetailIds = consumableProductIds + nonConsumableProductIds
            if (inappDetailIds.isNotEmpty()) {
                val inappProductsResponse = queryProductDetailsInternal(inappDetailIds, BillingClient.ProductType.INAPP)
                allProductDetailsList.addAll(inappProductsResponse.productDetailsList)
            }
            if (subscriptionProductIds.isNotEmpty()) {
                val subsProductsResponse = queryProductDetailsInternal(subscriptionProductIds, BillingClient.ProductType.SUBS)
                allProductDetailsList.addAll(subsProductsResponse.productDetailsList)
            }
            productDetailsCache = allProductDetailsList

            BillingResult.Success(allProducts)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting products", e)
            BillingResult.Error("Failed to get products: ${e.message}")
        }
    }

    /**
     * Bridges the callback API to a suspend call: it returns once the ProductDetailsQueryListener
     * given this continuation resumes it. All ids go out in one request with the same productType.
     */
    private suspend fun queryProductDetailsInternal(
        productIds: List<String>,
        productType: String,
    ): ProductDetailsResponse =
        suspendCancellableCoroutine { continuation ->
            val productList = productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            billingClient.queryProductDetailsAsync(params, ProductDetailsQueryListener(continuation))
        }

    /**
     * Types other than INAPP and SUBS match no branch of the when and produce nothing.
     */
    private fun convertToLibraryProducts(productDetails: List<ProductDetails>): List<Product> {
        val products = mutableListOf<Product>()

        productDetails.forEach { details ->
            when (details.productType) {
                BillingClient.ProductType.INAPP -> {
                    val oneTimePurchaseOfferDetails = details.oneTimePurchaseOfferDetails
                    // INAPP details without a one-time offer produce no Product here.
                    if (oneTimePurchaseOfferDetails != null) {
                        products.add(
                            Product(
                                productId = details.productId,
                                title = details.title,
                                description = details.description,
                                formattedPrice = oneTimePurchaseOfferDetails.formattedPrice,
                                productType = if (consumableProductIds.contains(details.productId)) {
                                    ProductType.Consumable
                                } else {
                                    ProductType.NonConsumable
                                },
                                priceAmountMicros = oneTimePurchaseOfferDetails.priceAmountMicros / 1_000_000f,
                                currencyCode = oneTimePurchaseOfferDetails.priceCurrencyCode,
                            ),
                        )
                    }
                }

                BillingClient.ProductType.SUBS -> {
                    details.subscriptionOfferDetails?.forEach { offerDetails ->
                        val pricingPhase = offerDetails.pricingPhases.pricingPhaseList.firstOrNull()
                        // Example: a null offerId gives Base Plan; tags [intro, promo] give Offer:
                        // intro, promo; an offer with an id but no tags shows its id.
                        val offerName = when {
                            offerDetails.offerId == null -> "Base Plan"
                            offerDetails.offerTags.isNotEmpty() -> "Offer: ${offerDetails.offerTags.joinToString(", ")}"
                            else -> "Offer: ${offerDetails.offerId}"
                        }

                        val productName = "${details.title} - $offerName"

                        products.add(
                            Product(
                                productId = details.productId,
                                title = productName,
                                description = details.description,
                                formattedPrice = pricingPhase?.formattedPrice ?: "",
                                productType = ProductType.Subscription,
                                billingPeriod = pricingPhase?.billingPeriod,
                                offerToken = offerDetails.offerToken,
                                offerTag = offerDetails.offerTags.firstOrNull(),
                                priceAmountMicros = pricingPhase?.priceAmountMicros?.div(1_000_000f) ?: 0f,
                                currencyCode = pricingPhase?.priceCurrencyCode ?: "",
                            ),
                        )
                    }
                }
            }
        }

        return products
    }

    /**
     * Builds placeholders with isActive false. The type comes from configuration with
     * subscriptions checked first, so an id listed both as a subscription and as consumable counts
     * as a subscription.
     */
    private fun createInactiveProducts(inactiveProductIds: List<String>): List<Product> =
        inactiveProductIds.map { productId ->
            val productType = when {
                subscriptionProductIds.contains(productId) -> ProductType.Subscription
                consumableProductIds.contains(productId) -> ProductType.Consumable
                else -> ProductType.NonConsumable
            }

            Product(
                productId = productId,
                title = formatProductTitle(productId), // Use formatted product ID as name
                description = "This product is currently inactive or not available",
                formattedPrice = "N/A",
                productType = productType,
                isActive = false,
                priceAmountMicros = 0f,
                currencyCode = "",
            )
        }

    /**
     * Example: premium_monthly becomes Premium Monthly. A doubled underscore leaves an empty word
     * and therefore two spaces, and only the first character of each word is changed.
     */
    private fun formatProductTitle(productId: String): String =
        productId.split("_").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }

    /**
     * Runs on Main and does not return the final purchase: a launched flow yields Loading, and the
     * outcome arrives later through onPurchasesUpdated and the listeners. The product must be in
     * the cache from a prior getProducts.
     */
    override suspend fun purchaseProduct(
        activity: Activity,
        productId: String,
        offerToken: String?,
    ): BillingResult<Purchase> =
        withContext(Dispatchers.Main) {
            if (!isReady) {
                return@withContext BillingResult.Error("Billing client not ready")
            }

            val productDetails = productDetailsCache.find { it.productId == productId }
            if (productDetails == null) {
                return@withContext BillingResult.Error("Product not found: $productId")
            }

            try {
                val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)

                // Use provided offerToken if available
                if (offerToken != null) {
                    productDetailsParamsBuilder.setOfferToken(offerToken)
                }

                val accountId = Platform.getAdId(activity)
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
                    .setObfuscatedAccountId(accountId)
                    .build()

                // OK only means the flow was shown; the purchase itself may still succeed, fail or
                // be cancelled.
                val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchase flow launched successfully, the actual result will come through onPurchasesUpdated
                    BillingResult.Loading("Purchase flow launched")
                } else {
                    BillingResult.Error("Failed to launch purchase flow: ${billingResult.debugMessage}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error launching purchase flow", e)
                BillingResult.Error("Failed to launch purchase: ${e.message}")
            }
        }

    /**
     * Every SUBS purchase Play returns is mapped, with no filtering by state or acknowledgement.
     * These lists are what the polling comparison works on.
     */
    override suspend fun getSubscriptionStatus(): BillingResult<List<SubscriptionInfo>> {
        if (!isReady) {
            return BillingResult.Error("Billing client not ready")
        }

        return try {
            val purchasesResult = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
            )

            if (purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val subscriptions = purchasesResult.purchasesList.map { purchase ->
                    convertToSubscriptionInfo(purchase)
                }
                BillingResult.Success(subscriptions)
            } else {
                BillingResult.Error("Failed to query subscriptions: ${purchasesResult.billingResult.debugMessage}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting subscription status", e)
            BillingResult.Error("Failed to get subscription status: ${e.message}")
        }
    }

    /**
     * A call while a loop is running is ignored, even with a different interval. Otherwise any old
     * job is cancelled before the new one starts.
     */
    override fun startSubscriptionPolling(intervalMs: Long) {
        // Don't start a duplicate if polling is already active
        if (isPollingEnabled && pollingJob?.isActive == true) {
            Log.d(TAG, "Subscription polling already active, not starting duplicate")
            return
        }

        // Clears isPollingEnabled and cancels the old job, so the flag is set back to true only
        // after that.
        stopSubscriptionPolling()

        pollingInterval = intervalMs
        isPollingEnabled = true

        Log.d(TAG, "Starting subscription status polling with interval: ${intervalMs}ms")

        // Stored before it starts, so that its first check sees it active and does not restore polling again
        pollingJob = pollingScope.launch(start = CoroutineStart.LAZY) {
            // The loop ends when the flag goes false or the job is cancelled. A cancellation
            // raised inside the try is caught as an Exception, but the delay in the catch throws
            // again because the job is cancelled, which ends the loop.
            while (isPollingEnabled) {
                try {
                    // The first check runs immediately, before any delay; it returns early while
                    // isReady is false.
                    checkSubscriptionStatusChanges()
                    delay(intervalMs)
                } catch (e: Exception) {
                    Log.e(TAG, "Error during subscription polling", e)
                    delay(intervalMs) // Continue polling even on error
                }
            }
        }
        pollingJob?.start()
    }

    /**
     * Also called by destroy. Cancellation takes effect at the loop's next suspension point.
     */
    override fun stopSubscriptionPolling() {
        isPollingEnabled = false
        pollingJob?.cancel()
        pollingJob = null
        Log.d(TAG, "Stopped subscription status polling")
    }

    /**
     * Runs on every status check, including calls made outside polling. It restarts the loop only
     * when polling is enabled and its job is no longer active.
     */
    private fun restorePollingIfNeeded() {
        if (isPollingEnabled && pollingJob?.isActive != true) {
            Log.d(TAG, "Restoring subscription polling after app resume")
            startSubscriptionPolling(pollingInterval)
        }
    }

    /**
     * States other than PURCHASED and PENDING map to UNSPECIFIED. Values are read at call time, so
     * a purchase converted before acknowledgement reports isAcknowledged false.
     */
    private fun convertToLibraryPurchase(purchase: PlayPurchase): Purchase {
        // Use the first product ID, or "unknown" if there is none
        val productId = purchase.products.firstOrNull() ?: "unknown"

        // Fall back to "unknown" when there is no order ID
        val orderId = purchase.orderId ?: "unknown"

        // Convert Google's purchase state to library's PurchaseState
        val purchaseState = when (purchase.purchaseState) {
            PlayPurchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
            PlayPurchase.PurchaseState.PENDING -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED
        }

        return Purchase(
            productId = productId,
            orderId = orderId,
            purchaseToken = purchase.purchaseToken,
            purchaseTime = purchase.purchaseTime,
            purchaseState = purchaseState,
            isAcknowledged = purchase.isAcknowledged,
            isAutoRenewing = purchase.isAutoRenewing,
        )
    }

    /**
     * Takes the start from purchaseTime and the length from the product id text, and the grace
     * period from the cached details.
     */
    private fun convertToSubscriptionInfo(purchase: PlayPurchase): SubscriptionInfo {
        val productId = purchase.products.firstOrNull() ?: "unknown"

        // Get grace period configuration for this product
        val gracePeriodDuration = getGracePeriodDuration(productId)

        // Estimate the subscription length from the product ID
        val subscriptionDuration = when {
            // Checked in order: an id containing weekly adds 604_800_000 ms, monthly adds
            // 2_592_000_000 ms, and anything else 31_536_000_000 ms. Each Int product stays within
            // Int range before the final multiply by 1000L makes it Long. An id containing both
            // words counts as weekly.
            productId.contains("weekly") -> 7 * 24 * 60 * 60 * 1000L

            productId.contains("monthly") -> 30 * 24 * 60 * 60 * 1000L

            else -> 365 * 24 * 60 * 60 * 1000L
        }

        // Example: purchaseTime 1_000 on a monthly id gives an expiry of 2_592_001_000.
        val expiryTimeMillis = purchase.purchaseTime + subscriptionDuration

        return SubscriptionInfo(
            productId = productId,
            title = formatProductTitle(productId),
            purchaseToken = purchase.purchaseToken,
            startTime = purchase.purchaseTime,
            expiryTime = expiryTimeMillis,
            isAutoRenewing = purchase.isAutoRenewing,
            isActive = true, // Active since it was returned - Google only returns active subscriptions
            gracePeriodDurationMillis = gracePeriodDuration,
        )
    }

    /**
     * Returns the length in ms of the first zero-priced pricing phase of the first offer. It
     * returns null when the details are not cached (getProducts not yet run), there is no offer or
     * no free phase, or the period cannot be parsed.
     */
    private fun getGracePeriodDuration(productId: String): Long? {
        // Find the product details for this subscription
        val productDetails = productDetailsCache.find { it.productId == productId }
        if (productDetails == null) return null

        // Only the first offer is examined; a free phase in a later offer is not seen.
        val offerDetails = productDetails.subscriptionOfferDetails?.firstOrNull()
        if (offerDetails == null) return null

        // Get the pricing phases for this subscription
        val pricingPhases = offerDetails.pricingPhases.pricingPhaseList

        // Find the first phase with zero price (free trial)
        val freeTrialPhase = pricingPhases.firstOrNull { it.priceAmountMicros == 0L }
        if (freeTrialPhase == null) return null

        return parseBillingPeriodToMillis(freeTrialPhase.billingPeriod)
    }

    /**
     * Handles only a single number followed by D, W or M; the leading character is dropped without
     * being checked. Example: P3D gives 3 * 86_400_000 = 259_200_000; P1W gives 604_800_000; P1M
     * counts as 30 days, 2_592_000_000. P1Y matches no suffix and gives null. P1M2D ends in D, but
     * 1M2 fails toLong, which is caught and gives null.
     */
    private fun parseBillingPeriodToMillis(billingPeriod: String): Long? {
        // Parse ISO 8601 duration format like "P3D", "P7D", "P1M", etc.
        return try {
            when {
                billingPeriod.endsWith("D") -> {
                    val days = billingPeriod.dropLast(1).drop(1).toLong() // Remove 'P' and 'D'
                    days * 24 * 60 * 60 * 1000
                }

                billingPeriod.endsWith("W") -> {
                    val weeks = billingPeriod.dropLast(1).drop(1).toLong() // Remove 'P' and 'W'
                    weeks * 7 * 24 * 60 * 60 * 1000
                }

                billingPeriod.endsWith("M") -> {
                    val months = billingPeriod.dropLast(1).drop(1).toLong() // Remove 'P' and 'M'
                    months * 30 * 24 * 60 * 60 * 1000
                }

                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Receives flow outcomes and other purchase updates from the client; OK with a null list does
     * nothing. With auto handling on, an unacknowledged PURCHASED purchase is acknowledged and its
     * notification waits for the acknowledge callback. Otherwise listeners hear about it at once.
     */
    override fun onPurchasesUpdated(billingResult: PlayBillingResult, purchases: List<PlayPurchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    val libraryPurchase = convertToLibraryPurchase(purchase)

                    // Check purchase state
                    when (purchase.purchaseState) {
                        PlayPurchase.PurchaseState.PURCHASED -> {
                            if (!purchase.isAcknowledged) {
                                // Check if crash simulation is enabled (for testing)
                                if (crashSimulationEnabled) {
                                    Log.w(TAG, "Simulating app crash after purchase completion for testing")
                                    simulateAppCrash()
                                    // This return leaves onPurchasesUpdated entirely, so any later
                                    // purchases in the same list are not processed in this call.
                                    return
                                }
                                // Acknowledge automatically when enabled
                                if (autoHandlePendingTransactions) {
                                    acknowledgePurchase(purchase, fromPending = false)
                                } else {
                                    purchaseListeners.forEach { listener ->
                                        listener.onPurchaseCompleted(libraryPurchase)
                                    }
                                }
                            } else {
                                // Already acknowledged purchases go straight to listeners and are
                                // neither acknowledged nor consumed here.
                                purchaseListeners.forEach { listener ->
                                    listener.onPurchaseCompleted(libraryPurchase)
                                }
                            }
                        }

                        // PENDING purchases from a flow go only to pending listeners and are not
                        // added to pendingPurchasesCache.
                        PlayPurchase.PurchaseState.PENDING -> {
                            pendingPurchaseListeners.forEach { listener ->
                                listener.onPendingPurchaseDetected(libraryPurchase)
                            }
                        }

                        else -> {
                            Log.w(TAG, "Purchase in unspecified state: ${purchase.purchaseState}")
                        }
                    }
                }
            }

            // USER_CANCELED gets its own callback; every other non-OK code becomes
            // onPurchaseFailed with the debug message.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseListeners.forEach { listener ->
                    listener.onPurchaseCancelled()
                }
            }

            else -> {
                val errorMessage = "Purchase failed: ${billingResult.debugMessage}"
                purchaseListeners.forEach { listener ->
                    listener.onPurchaseFailed(errorMessage)
                }
            }
        }
    }

    override fun registerPurchaseListener(listener: PurchaseListener) {
        purchaseListeners.add(listener)
    }

    override fun unregisterPurchaseListener(listener: PurchaseListener) {
        purchaseListeners.remove(listener)
    }

    override fun registerPendingPurchaseListener(listener: PendingPurchaseListener) {
        pendingPurchaseListeners.add(listener)
    }

    override fun unregisterPendingPurchaseListener(listener: PendingPurchaseListener) {
        pendingPurchaseListeners.remove(listener)
    }

    override fun registerSubscriptionStatusListener(listener: SubscriptionStatusListener) {
        subscriptionStatusListeners.add(listener)
    }

    override fun unregisterSubscriptionStatusListener(listener: SubscriptionStatusListener) {
        subscriptionStatusListeners.remove(listener)
    }

    /**
     * Read only in onPurchasesUpdated, for unacknowledged PURCHASED purchases.
     */
    override fun setCrashSimulationEnabled(enabled: Boolean) {
        crashSimulationEnabled = enabled
        Log.d(TAG, "Crash simulation ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Affects purchases handled after the change, including those the startup check processes
     * later.
     */
    override fun setAutoHandlePendingTransactions(enabled: Boolean) {
        autoHandlePendingTransactions = enabled
        Log.d(TAG, "Auto handling of pending transactions ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Also called by the polling loop. It fetches the current list through getSubscriptionStatus,
     * compares it with the stored baseline and then replaces the baseline. A failed fetch leaves
     * the baseline as it was.
     */
    override suspend fun checkSubscriptionStatusChanges(): Unit = withContext(Dispatchers.IO) {
        if (!isReady) {
            Log.w(TAG, "Billing client not ready for subscription status check")
            return@withContext
        }

        // Ensure polling is restored if needed
        restorePollingIfNeeded()

        Log.d(TAG, "Checking subscription status for changes...")

        try {
            when (val statusResult = getSubscriptionStatus()) {
                is BillingResult.Success -> {
                    val currentStatuses = statusResult.data

                    // Only detect changes if we have a baseline (not first check)
                    if (lastSubscriptionStatuses.isNotEmpty()) {
                        detectSubscriptionStatusChanges(lastSubscriptionStatuses, currentStatuses)
                    } else {
                        Log.d(TAG, "First subscription status check, storing baseline")
                    }

                    // Update cache
                    lastSubscriptionStatuses = currentStatuses

                    Log.d(TAG, "Subscription status check completed, found ${currentStatuses.size} subscriptions")
                }

                else -> {
                    Log.w(TAG, "Failed to get subscription status during check: ${(statusResult as? BillingResult.Error)?.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during subscription status check", e)
        }
    }

    /**
     * Compares by productId only, and associateBy keeps the last entry when two share an id. Ids
     * new to the list and changes in the renewal flag go to onSubscriptionStatusChanged; ids gone
     * from the list go to onSubscriptionExpired.
     */
    private fun detectSubscriptionStatusChanges(
        oldStatuses: List<SubscriptionInfo>,
        newStatuses: List<SubscriptionInfo>
    ) {
        val oldMap = oldStatuses.associateBy { it.productId }
        val newMap = newStatuses.associateBy { it.productId }

        // Check for new subscriptions (were inactive, now active - only detectable return value)
        newStatuses.forEach { newSub ->
            val oldSub = oldMap[newSub.productId]
            if (oldSub == null) {
                // Subscription wasn't in old list, so it wasn't active before - now it's returned (active)
                Log.i(TAG, "Subscription now active (newly returned): ${newSub.productId}")
                subscriptionStatusListeners.forEach { listener ->
                    listener.onSubscriptionStatusChanged(newSub)
                }
            } else if (oldSub.isAutoRenewing != newSub.isAutoRenewing) {
                // Auto-renewal status changed (only detectable change for returned subscriptions)
                Log.i(TAG, "Auto-renewal changed for ${newSub.productId}: ${oldSub.isAutoRenewing} -> ${newSub.isAutoRenewing}")
                subscriptionStatusListeners.forEach { listener ->
                    listener.onSubscriptionStatusChanged(newSub)
                }
            }
        }

        // Check for expired subscriptions (were returned before, no longer returned = became inactive)
        oldStatuses.forEach { oldSub ->
            if (!newMap.containsKey(oldSub.productId)) {
                // Subscription was returned before but is no longer returned - it became inactive
                val expiredSub = oldSub.copy(isActive = false)
                Log.i(TAG, "Subscription no longer returned (became inactive): ${oldSub.productId}")
                subscriptionStatusListeners.forEach { listener ->
                    listener.onSubscriptionExpired(expiredSub)
                }
            }
        }
    }

    /**
     * Only PURCHASED and acknowledged INAPP purchases count as owned, so pending or not yet
     * acknowledged ones are left out.
     */
    override suspend fun getOwnedInAppProducts(): BillingResult<List<Purchase>> = withContext(Dispatchers.IO) {
        if (!isReady) {
            return@withContext BillingResult.Error("Billing client not ready")
        }

        return@withContext try {
            val inAppResult = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
            )

            if (inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Filter to include PURCHASED state AND check if acknowledged
                val ownedPurchases = inAppResult.purchasesList
                    .filter { purchase ->
                        purchase.purchaseState == PlayPurchase.PurchaseState.PURCHASED &&
                            purchase.isAcknowledged
                    }
                    .map { convertToLibraryPurchase(it) }

                Log.d(TAG, "Found ${ownedPurchases.size} owned IN-APP products")
                BillingResult.Success(ownedPurchases)
            } else {
                BillingResult.Error("Failed to query owned products: ${inAppResult.billingResult.debugMessage}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error querying owned IN-APP products", e)
            BillingResult.Error("Failed to query owned products: ${e.message}")
        }
    }

    /**
     * Consumes every owned purchase whose productId is configured as non-consumable, one at a
     * time, waiting for each result. Consumable and unconfigured ids are left alone. Failures are
     * counted instead of stopping the loop.
     */
    override suspend fun consumeAllNonConsumableProducts(): BillingResult<Unit> = withContext(Dispatchers.IO) {
        if (!isReady) {
            return@withContext BillingResult.Error("Billing client not ready")
        }

        try {
            // Get owned IN-APP products only
            val ownedResult = getOwnedInAppProducts()
            if (ownedResult is BillingResult.Error) {
                return@withContext ownedResult
            }

            // The cast holds because getOwnedInAppProducts returns only Success or Error, and an
            // Error has already been returned above.
            val ownedProducts = (ownedResult as BillingResult.Success).data

            // Filter for non-consumable products
            val nonConsumableProducts = ownedProducts.filter { purchase ->
                nonConsumableProductIds.contains(purchase.productId)
            }

            if (nonConsumableProducts.isEmpty()) {
                Log.d(TAG, "No non-consumable products to consume")
                return@withContext BillingResult.Success(Unit)
            }

            Log.d(TAG, "Consuming ${nonConsumableProducts.size} non-consumable products for testing")

            var failureCount = 0

            nonConsumableProducts.forEach { purchase ->
                try {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    // Suspends until the ConsumeResultListener given this continuation resumes it
                    // with the consume result.
                    val consumeResult = suspendCancellableCoroutine<PlayBillingResult> { continuation ->
                        billingClient.consumeAsync(consumeParams, ConsumeResultListener(continuation))
                    }

                    if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Successfully consumed non-consumable product: ${purchase.productId}")
                    } else {
                        Log.e(TAG, "Failed to consume product ${purchase.productId}: ${consumeResult.debugMessage}")
                        failureCount++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception consuming product ${purchase.productId}", e)
                    failureCount++
                }
            }

            // Example: three products with one failed consume gives the Error Failed to consume 1
            // out of 3 products.
            if (failureCount == 0) {
                BillingResult.Success(Unit)
            } else {
                BillingResult.Error("Failed to consume $failureCount out of ${nonConsumableProducts.size} products")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error consuming non-consumable products", e)
            BillingResult.Error("Failed to consume products: ${e.message}")
        }
    }

    /**
     * The result is only logged; nothing is reported to listeners and nothing is retried.
     */
    private fun consumeProductInternal(purchaseToken: String, productId: String) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Product consumed successfully: $productId")
            } else {
                Log.e(TAG, "Failed to consume product $productId: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Order matters: polling stops first, the listener sets are cleared so late callbacks reach no
     * listener registered before this call, and a still-waiting initialize is resumed with an
     * error before endConnection. The isInitialized check keeps the lateinit client from being
     * touched when initialize never built it.
     */
    override fun destroy() {
        Log.d(TAG, "Destroying billing library")
        stopSubscriptionPolling()
        purchaseListeners.clear()
        pendingPurchaseListeners.clear()
        subscriptionStatusListeners.clear()

        // Clean up continuation
        initializationContinuation?.resume(BillingResult.Error("Library destroyed"))
        initializationContinuation = null

        if (isInitialized) {
            billingClient.endConnection()
        }
    }
}
