/*
 * Grid of channels, movies or series: each card shows the item's art and name and reports taps by
 * position through onClick. Live logos are fitted whole, posters fill the card. EpisodeAdapter
 * is the same list in its own card layout.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class ItemAdapter(
    private val mode: Mode,
    private val layout: Int = R.layout.item_content,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<ItemAdapter.VH>() {

    private var items: List<Item> = emptyList()

    fun setItems(list: List<Item>) { items = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
        val name: TextView = v.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        vh.image.scaleType = if (mode == Mode.LIVE) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        enableDpadScroll(vh); return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val it = items[position]
        h.name.text = it.name
        loadUrl(h.image, it.icon)
        h.itemView.setOnClickListener { val pos = h.bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onClick(pos) }
    }
}
