/*
 * The debug overlay's message list: a RecyclerView that takes no touches, so they reach the views
 * beneath it.
 */
package com.synero.com.synero.debug

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class NonInteractiveRecyclerView(context: Context) : RecyclerView(context) {
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean = false
}
