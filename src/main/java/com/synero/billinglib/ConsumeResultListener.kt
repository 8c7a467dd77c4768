/*
 * Bridges the callback-based consume call to coroutines by resuming a suspended caller with the
 * Play Billing result.
 */
package com.synero.billinglib

import com.android.billingclient.api.ConsumeResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Listener for consume response; resumes the continuation with the Play Billing result.
 */
internal class ConsumeResultListener(
    private val continuation: CancellableContinuation<com.android.billingclient.api.BillingResult>,
) : ConsumeResponseListener {
    override fun onConsumeResponse(
        billingResult: com.android.billingclient.api.BillingResult,
        purchaseToken: String,
    ) {
        // The purchase token is ignored and only the result is passed on; a second resume on the
        // same continuation would throw.
        continuation.resume(billingResult)
    }
}
