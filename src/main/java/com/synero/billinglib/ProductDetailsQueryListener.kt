/*
 * Turns the Play Billing product details callback into a ProductDetailsResponse that resumes the
 * suspended query coroutine.
 */
package com.synero.billinglib

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Internal listener for product details query.
 */
internal class ProductDetailsQueryListener(
    private val continuation: CancellableContinuation<ProductDetailsResponse>,
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: com.android.billingclient.api.BillingResult,
        productDetailsResult: QueryProductDetailsResult,
    ) {
        // Only an OK response passes the product list on; every other code still resumes, so the
        // caller reads the failure from responseCode.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list is replaced with an empty one, so callers see an empty list rather than
            // null.
            val productDetails =
                productDetailsResult.productDetailsList ?: emptyList()
            continuation.resume(ProductDetailsResponse(
                productDetailsList = productDetails,
                responseCode = billingResult.responseCode,
            ))
        } else {
            // A failure keeps the original response code alongside an empty list.
            continuation.resume(
                ProductDetailsResponse(
                    productDetailsList = emptyList(),
                    responseCode = billingResult.responseCode,
                ),
            )
        }
    }
}
