package com.synero.billinglib

import com.android.billingclient.api.ProductDetails

// Result of a product details query: the returned details and the billing response code
internal data class ProductDetailsResponse (
    val productDetailsList: List<ProductDetails>,
    val responseCode: Int
)
