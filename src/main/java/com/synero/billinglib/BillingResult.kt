/*
 * Sealed outcome of a billing call: success with data, an error, or loading.
 */
package com.synero.billinglib

sealed class BillingResult<out T> {
    data class Success<T>(
        val data: T,
    ) : BillingResult<T>()

    /**
     * As a BillingResult<Nothing>, Error fits any BillingResult<T> because T is declared out; the
     * code defaults to -1.
     */
    data class Error(
        val message: String,
        val code: Int = -1,
    ) : BillingResult<Nothing>()

    data class Loading(
        val message: String = "Processing...",
    ) : BillingResult<Nothing>()
}
