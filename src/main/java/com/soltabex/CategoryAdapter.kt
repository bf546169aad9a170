/*
 * Shows a sidebar of special rows, collapsible section headers and categories in a RecyclerView.
 * The fixed allItems list is filtered into visibleItems, which hides categories under collapsed
 * headers. Clicking a header flips its expanded flag on the shared item object, rebuilds the list
 * and redraws every row. The selection is stored as an item rather than a position, so it survives
 * rebuilds. Clicking a special or category row moves the highlight and reports the choice through
 * onSelect, with "All" reported as null.
 */
package com.soltabex

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val allItems: List<SidebarItem>,
    private val onSelect: (String?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_SPECIAL  = 0
        private const val TYPE_HEADER   = 1
        private const val TYPE_CATEGORY = 2
    }

    /**
     * This must be declared before selectedItem, because selectedItem reads it during
     * construction.
     */
    private var visibleItems: List<SidebarItem> = buildVisibleList()
    /**
     * The first visible row starts out highlighted; if the list is empty, nothing is.
     */
    private var selectedItem: SidebarItem? = visibleItems.firstOrNull()
    /**
     * Position in visibleItems of the highlighted row, starting at the first row. It follows the
     * row when sections open or close above it, and is -1 while its section is collapsed.
     */
    var selectedPos: Int
        get() = visibleItems.indexOf(selectedItem)
        /**
         * An out-of-range position yields null, which clears the selection.
         */
        private set(value) { selectedItem = visibleItems.getOrNull(value) }

    /**
     * Categories are kept only under an expanded header; a Special row ends the current section.
     * For example, [All, A(open), x, B(closed), y] gives [All, A, x, B].
     */
    private fun buildVisibleList(): List<SidebarItem> {
        val result = mutableListOf<SidebarItem>()
        var currentSection: SidebarItem.SectionHeader? = null
        for (item in allItems) {
            when (item) {
                is SidebarItem.Special -> { currentSection = null; result.add(item) }
                is SidebarItem.SectionHeader -> { currentSection = item; result.add(item) }
                is SidebarItem.Category -> { if (currentSection?.expanded == true) result.add(item) }
            }
        }
        return result
    }

    override fun getItemViewType(position: Int) = when (visibleItems[position]) {
        is SidebarItem.Special       -> TYPE_SPECIAL
        is SidebarItem.SectionHeader -> TYPE_HEADER
        is SidebarItem.Category      -> TYPE_CATEGORY
    }

    override fun getItemCount() = visibleItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Special and category rows share one layout; any unknown view type falls through to
            // CategoryVH.
            TYPE_SPECIAL -> SpecialVH(inflater.inflate(R.layout.item_category, parent, false))
            TYPE_HEADER  -> HeaderVH(inflater.inflate(R.layout.item_section_header, parent, false))
            else         -> CategoryVH(inflater.inflate(R.layout.item_category, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = visibleItems[position]
        // Both the holder and the item types are checked, so a mismatched pair binds nothing.
        when {
            holder is SpecialVH && item is SidebarItem.Special -> {
                holder.name.text = item.name
                holder.count.text = item.count.toString()
                holder.itemView.isSelected = position == selectedPos
                holder.itemView.isFocusable = true
                holder.itemView.setOnClickListener {
                    val prev = selectedPos
                    // adapterPosition is read at click time, because the bound position may be
                    // stale after a rebuild.
                    selectedPos = holder.adapterPosition
                    // Only the old and new highlighted rows are rebound.
                    notifyItemChanged(prev); notifyItemChanged(selectedPos)
                    onSelect(if (item.name == "All") null else item.name)
                }
            }
            holder is HeaderVH && item is SidebarItem.SectionHeader -> {
                holder.title.text = item.title
                holder.arrow.text = if (item.expanded) "▾" else "▸"
                holder.itemView.isFocusable = true
                // Headers never show as selected, even when selectedItem is a header.
                holder.itemView.isSelected = false
                holder.itemView.setOnClickListener {
                    // The flag lives on the item in allItems, so the state persists across
                    // rebuilds.
                    item.expanded = !item.expanded
                    visibleItems = buildVisibleList()
                    // A full refresh is needed because the row count changes; selectedPos is then
                    // recomputed through indexOf.
                    notifyDataSetChanged()
                }
            }
            holder is CategoryVH && item is SidebarItem.Category -> {
                holder.name.text = item.name
                // The 16dp indent is converted to pixels; at density 2.0 it becomes 32px.
                holder.name.setPadding((16 * holder.itemView.context.resources.displayMetrics.density).toInt(), 0, 0, 0)
                holder.count.text = item.count.toString()
                holder.itemView.isSelected = position == selectedPos
                holder.itemView.isFocusable = true
                holder.itemView.setOnClickListener {
                    val prev = selectedPos
                    selectedPos = holder.adapterPosition
                    notifyItemChanged(prev); notifyItemChanged(selectedPos)
                    // Category rows pass their name unchanged, unlike the "All" special row.
                    onSelect(item.name)
                }
            }
        }
    }

    inner class SpecialVH(v: android.view.View) : RecyclerView.ViewHolder(v) {
        val name: TextView  = v.findViewById(R.id.tvCategoryName)
        val count: TextView = v.findViewById(R.id.tvCategoryCount)
    }
    inner class HeaderVH(v: android.view.View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvSectionTitle)
        val arrow: TextView = v.findViewById(R.id.tvSectionArrow)
    }
    inner class CategoryVH(v: android.view.View) : RecyclerView.ViewHolder(v) {
        val name: TextView  = v.findViewById(R.id.tvCategoryName)
        val count: TextView = v.findViewById(R.id.tvCategoryCount)
    }
}
