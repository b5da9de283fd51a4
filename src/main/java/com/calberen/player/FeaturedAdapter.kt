/*
 * Home's featured row. With two or more items the row repeats them without end, so the
 * auto-scroll can advance for ever: positions map back to items by modulo, and startPosition is a
 * position near the middle that shows the first item. Cards are sized from the row's height.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class FeaturedAdapter(
    private val onFocus: (Item) -> Unit,
    private val onClick: (Item) -> Unit,
) : RecyclerView.Adapter<ItemAdapter.VH>() {

    var items: List<Item> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    private var itemHeight = 0

    private val looping get() = items.size >= 2

    /** Card height in pixels (posters are 2:3); 0 or less keeps the layout's size. */
    fun setItemHeight(px: Int) {
        if (px <= 0 || px == itemHeight) return
        itemHeight = px
        notifyDataSetChanged()
    }

    fun startPosition(): Int =
        if (!looping) 0 else (Int.MAX_VALUE / 2).let { it - it % items.size }

    fun itemAt(pos: Int): Item? =
        if (items.isEmpty() || pos < 0) null else items[pos % items.size]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.VH {
        val vh = ItemAdapter.VH(LayoutInflater.from(parent.context).inflate(R.layout.item_featured, parent, false))
        enableDpadScroll(vh); return vh
    }

    override fun getItemCount() = if (looping) Int.MAX_VALUE else items.size

    override fun onBindViewHolder(h: ItemAdapter.VH, position: Int) {
        val item = itemAt(position) ?: return
        if (itemHeight > 0) h.itemView.layoutParams = h.itemView.layoutParams.apply {
            height = itemHeight; width = itemHeight * 2 / 3
        }
        h.name.text = item.name
        loadUrl(h.image, item.icon)
        h.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus(item) }
        h.itemView.setOnClickListener { onClick(item) }
    }
}
