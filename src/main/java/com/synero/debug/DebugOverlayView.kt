/*
 * Builds a full-screen transparent overlay listing timed debug messages over an activity. The
 * constructor creates a `DebugAdapter` and a `NonInteractiveRecyclerView` pinned to the top and
 * padded by the given insets. `log` adds a `DebugMessage` that disappears after `durationMs`, and
 * `attach` and `detach` add the overlay to or remove it from the window's decor view.
 * `applyInsets` replaces the padding when insets change.
 */
package com.synero.debug

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.LinearLayoutManager
import com.synero.com.synero.debug.NonInteractiveRecyclerView

class DebugOverlayView(activity: Activity, insets: Insets) : FrameLayout(activity) {
    private val _adapter: DebugAdapter
    private val _recyclerView: NonInteractiveRecyclerView

    init {
        _adapter = DebugAdapter()
        val context = getContext()
        _recyclerView = NonInteractiveRecyclerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
            }
            // Padding each side by the matching inset keeps the rows inside the region the insets
            // leave free.
            setPadding(insets.left, insets.top, insets.right, insets.bottom)
            adapter = _adapter
            layoutManager = LinearLayoutManager(context)
        }
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.TRANSPARENT)
        addView(_recyclerView)
    }

    fun applyInsets(insets: Insets) {
        _recyclerView.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }

    fun log(msg: String, durationMs: Long = 10000) {
        val message = DebugMessage(msg, durationMs)
        _adapter.addMessage(message)
    }

    companion object {
        fun attach(activity: Activity, v: DebugOverlayView) {
            val decorView = activity.window.decorView as ViewGroup
            decorView.addView(v)
        }

        fun detach(v: DebugOverlayView) {
            // The overlay must already be attached, since a null parent makes this cast throw.
            val parent = v.parent as ViewGroup
            parent.removeView(v)
        }
    }
}
