/*
 * Adapts a map of group keys to lists of prebuilt LinearLayout rows for an ExpandableListView. A
 * group position is turned into a key through _expandableIds, and that key selects the children in
 * _expandableItems. Group headers are styled TextViews, while children are the stored views
 * themselves. Each header draw saves that group's expanded state to SharedPreferences under its
 * key.
 */
package com.synero.command

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.synero.core.ILogger

class ListExpandableAdapter(
    private val _logger: ILogger,
    private val _sharedPreferences: SharedPreferences,
    private val _context: Context,
    private val _expandableItems: Map<String, List<LinearLayout>>,
    private val _expandableIds: Map<Int, String>)
    : BaseExpandableListAdapter() {
    companion object {
        private const val kTag = "ListExpandable"
    }

    override fun getGroupCount(): Int {
        // The count comes from _expandableItems, so every position from 0 up to this count needs
        // an entry in _expandableIds.
        return _expandableItems.count()
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val key = _expandableIds[groupPosition]
        // An unmapped position or an absent key yields zero children instead of throwing.
        return _expandableItems[key]?.count() ?: 0
    }

    override fun getGroup(groupPosition: Int): Any {
        val key = _expandableIds[groupPosition]
        return _expandableItems[key]!!
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val key = _expandableIds[groupPosition]
        return _expandableItems[key]!![childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        val key = _expandableIds[groupPosition]
        // The id is the key's hash, so a null key from an unmapped position maps to 0.
        return key.hashCode().toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        val key = _expandableIds[groupPosition]
        val items = _expandableItems[key]
        return items!![childPosition].hashCode().toLong()
    }

    override fun hasStableIds(): Boolean {
        // The ids derive from the keys and the stored view objects, which stay the same while the
        // maps do.
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val key = _expandableIds[groupPosition]
        val textView = convertView as? TextView
            ?: TextView(_context)
        // The key fills the format argument of group_preffix.
        textView.text = _context.getString(R.string.group_preffix, key)
        textView.setPadding(100, 0, 0, 0)
        textView.textSize = 24f
        textView.height = 150
        textView.setTextColor(Color.GREEN)

        // Remember the expanded state of this group.
        with(_sharedPreferences.edit()) {
            // This runs on every header redraw, and apply() commits the write asynchronously.
            putBoolean(key, isExpanded)
            apply()
        }
        return textView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup?): View {
        val key = _expandableIds[groupPosition]
        val items = _expandableItems[key]
        // The stored view is returned and convertView is ignored, so each child is always the same
        // view object.
        return items!![childPosition]
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
