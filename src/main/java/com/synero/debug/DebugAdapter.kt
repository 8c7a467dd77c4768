/*
 * Holds debug messages for a `RecyclerView` and drops each one after its own duration.
 * `addMessage` appends and notifies the insert, then posts the removal to the main looper, so
 * removals run on the main thread.
 */
package com.synero.debug

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synero.command.R

class DebugAdapter : RecyclerView.Adapter<DebugAdapter.DebugViewHolder>() {

    private val _messages: MutableList<DebugMessage> = ArrayList()

    class DebugViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textMain: TextView = itemView.findViewById(R.id.textItem)
        fun bind(message: String) {
            textMain.text = message
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DebugViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.frg_view_item, parent, false)
        return DebugViewHolder(view)
    }

    override fun onBindViewHolder(holder: DebugViewHolder, position: Int) {
        val item = _messages[position]
        holder.bind(item.text)
    }

    override fun getItemCount(): Int {
        return _messages.size
    }

    fun addMessage(msg: DebugMessage) {
        _messages.add(msg)
        notifyItemInserted(_messages.size - 1)

        // Removal looks the message up again with `indexOf` because earlier removals shift
        // positions. For example, with A (5000 ms) added before B (1000 ms), B leaves first from
        // index 1, and A is later removed from index 0. Data-class equality means equal messages
        // match the first equal entry.
        Handler(Looper.getMainLooper()).postDelayed({
            // Tìm vị trí thực sự trong list trước khi remove
            val index = _messages.indexOf(msg)

            // Kiểm tra xem message có còn tồn tại ở vị trí đó không
            if (index >= 0) {
                _messages.removeAt(index)
                notifyItemRemoved(index)
            }
        }, msg.durationMs)
    }
}
