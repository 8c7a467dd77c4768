/*
 * Shows timed debug messages in a fragment. `onCreateView` inflates the layout, `onViewCreated`
 * wires a `RecyclerView` to a fresh `DebugAdapter`, and `showDebug` wraps text and a duration in a
 * `DebugMessage` for the adapter to display and later remove. `showDebug` needs `onViewCreated` to
 * have run first, since `adapter` is `lateinit`.
 */
package com.synero.debug

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synero.command.R

class BlankFragment : Fragment() {
    private lateinit var adapter: DebugAdapter

    companion object {
        @JvmStatic
        fun newInstance() = BlankFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.debugRecyclerView)
        adapter = DebugAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The listener returns false so touches are not consumed and reach the views beneath.
        view.setOnTouchListener { _, _ -> false }
        view.isClickable = false
        view.isFocusable = false
    }

    fun showDebug(msg: String, durationMs: Long = 5000) {
        val message = DebugMessage(msg, durationMs)
        adapter.addMessage(message)
    }
}
