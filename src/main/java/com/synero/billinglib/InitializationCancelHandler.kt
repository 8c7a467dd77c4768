/*
 * Clears the stored initialization continuation when the waiting coroutine is cancelled.
 */
package com.synero.billinglib

import android.util.Log

/**
 * Handles cancellation of initialization.
 */
internal class InitializationCancelHandler(
    private val impl: BillingLibraryImpl,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so a null or non-null Throwable gets the same handling.
     */
    override fun invoke(e: Throwable?) {
        Log.d("BillingLibraryImpl", "Initialization cancelled")
        impl.initializationContinuation = null
    }
}
