/*
 * Stand-in for Play Billing's parameter classes and their builders (com.android.billingclient.api),
 * with only the members this project calls. See BillingClient.kt beside it.
 */
package com.android.billingclient.api

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        /**
         * Both options are ignored here; build returns the same empty params whatever was enabled.
         */
        fun enableOneTimeProducts() = this

        fun enablePrepaidPlans() = this

        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var _productId = ""
            private var _productType = ""

            fun setProductId(productId: String) = apply { _productId = productId }

            fun setProductType(productType: String) = apply { _productType = productType }

            /**
             * Unset fields become empty strings, whereas the real builder's build rejects a
             * missing id or type.
             */
            fun build() = Product(_productId, _productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var _productList = emptyList<Product>()

        fun setProductList(productList: List<Product>) = apply { _productList = productList }

        fun build() = QueryProductDetailsParams(_productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var _productType = ""

        fun setProductType(productType: String) = apply { _productType = productType }

        fun build() = QueryPurchasesParams(_productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var _purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { _purchaseToken = purchaseToken }

        /**
         * An unset token becomes an empty string, whereas the real builder's build rejects it.
         */
        fun build() = AcknowledgePurchaseParams(_purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var _purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { _purchaseToken = purchaseToken }

        fun build() = ConsumeParams(_purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var _productDetails: ProductDetails? = null
            private var _offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { _productDetails = productDetails }

            fun setOfferToken(offerToken: String) = apply { _offerToken = offerToken }

            fun build() = ProductDetailsParams(checkNotNull(_productDetails) { "ProductDetails are required" }, _offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var _productDetailsParamsList = emptyList<ProductDetailsParams>()
        private var _obfuscatedAccountId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { _productDetailsParamsList = list }

        fun setObfuscatedAccountId(accountId: String) = apply { _obfuscatedAccountId = accountId }

        /**
         * An empty list is accepted here, unlike in the real builder; launchBillingFlow then fails
         * on first().
         */
        fun build() = BillingFlowParams(_productDetailsParamsList, _obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
