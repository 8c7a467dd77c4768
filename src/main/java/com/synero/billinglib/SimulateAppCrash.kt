/*
 * Ends the process with exit status 1 after a 100 ms suspension.
 */
package com.synero.billinglib

import kotlinx.coroutines.delay

/**
 * Waits 100 ms, then terminates the process.
 */
suspend fun simulateAppCrash() {
    delay(100)  // 100ms
    System.exit(1)
    // Reached only if System.exit returns.
    throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
}
