/*
 * Shows and hides a DebugOverlayView attached to the activity and sends log lines to it.
 * Visibility is saved in private preferences, so the overlay comes back on the next construction.
 * Every change is launched on the main dispatcher, and a non-null _debugView marks the overlay as
 * attached.
 */
package com.synero.com.synero.debug

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import androidx.core.graphics.Insets

import com.synero.debug.DebugOverlayView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wrapper quanh DebugOverlayView.
 * Toàn bộ operation đều chạy trên Main thread (qua Dispatchers.Main).
 */
@Suppress("MemberVisibilityCanBePrivate")
class DebugController(
    private val _activity: Activity,
    private val _insets: Insets,
) {
    private val _scope = CoroutineScope(Dispatchers.Main)
    internal var _debugView: DebugOverlayView? = null

    private val _sharedPreferences: SharedPreferences
    /**
     * Loaded from the stored flag in init, and kept equal to it on every show and hide.
     */
    var isDebugViewVisible = false
        private set

    init {
        _sharedPreferences = _activity.getSharedPreferences(
            "d_ctrl", Context.MODE_PRIVATE
        )

        isDebugViewVisible = _sharedPreferences.getBoolean("visible", false)
        if (isDebugViewVisible) {
            showDebugView()
        }
    }

    fun showDebugView() {
        _scope.launch {
            // The null check turns repeated show calls into a no-op instead of attaching a second
            // overlay.
            if (_debugView == null) {
                _debugView = DebugOverlayView(_activity, _insets).also {
                    DebugOverlayView.attach(_activity, it)
                    _sharedPreferences.edit().putBoolean("visible", true).apply()
                    isDebugViewVisible = true
                }
            }
        }
    }

    fun hideDebugView() {
        _scope.launch {
            // Read into a local so the null check and the detach use the same instance.
            val debugView = _debugView
            if (debugView != null) {
                DebugOverlayView.detach(debugView)
                _debugView = null
                _sharedPreferences.edit().putBoolean("visible", false).apply()
                isDebugViewVisible = false
            }
        }
    }

    fun addLog(msg: String) {
        _scope.launch {
            // Each ';'-separated piece becomes its own line, so "a;b" logs two lines. Nothing is
            // logged while the overlay is hidden.
            val msgs = msg.split(";")
            for (m in msgs) {
                _debugView?.log(m)
            }
        }
    }
}
