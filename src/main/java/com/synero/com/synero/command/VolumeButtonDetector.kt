/*
 * Counts Volume Down key-down events and calls the registered listener once enough arrive with no
 * gap over the threshold, then starts counting again.
 */
package com.synero.com.synero.command

import android.view.KeyEvent

import com.synero.core.ILogger

/**
 * Phát hiện người dùng bấm nút Volume Down liên tiếp.
 */
class VolumeButtonDetector(
    private val logger: ILogger,
    private val requiredPressCount: Int = 4,
    private val timeThresholdMs: Long = 2000L,
) {
    private var pressCount = 0
    private var lastPressTime = 0L
    private var onDetected: (() -> Unit)? = null

    fun setListener(callback: () -> Unit) {
        onDetected = callback
    }

    fun removeListener() {
        onDetected = null
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return
        if (event.action != KeyEvent.ACTION_DOWN) return

        val now = System.currentTimeMillis()
        // A gap longer than timeThresholdMs drops earlier presses. With the defaults, presses at
        // 0, 500, 1200 and 1900 ms fire on the fourth, while a 2100 ms gap starts over.
        if (now - lastPressTime > timeThresholdMs) {
            resetCounter() // Reset nếu quá lâu giữa 2 lần bấm
        }

        pressCount++
        lastPressTime = now

        // The run is used up even when no listener is set.
        if (pressCount >= requiredPressCount) {
            onDetected?.invoke()
            resetCounter()
        }
    }

    private fun resetCounter() {
        pressCount = 0
        lastPressTime = 0L
    }

    companion object {
        private const val TAG = "VolumeButtonDetector"
    }
}
