/*
 * Shows channel rows with a number, logo, name and favourite mark, calling onFocus when a row
 * gains focus and onClick when it is pressed. Replacing items rebinds every row, while changing
 * favs or playingId goes through refreshAll so that the marks and the highlight follow the new
 * values.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private val onFocus: (Int) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    var items: List<Item> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    var favs: Set<String> = emptySet()
        set(v) { field = v; refreshAll() }

    // Channel currently playing; its row name is highlighted.
    var playingId: String? = null
        set(v) { field = v; refreshAll() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView  = v.findViewById(R.id.num)
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
        val fav: TextView  = v.findViewById(R.id.fav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))
        enableDpadScroll(vh); return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val it = items[position]
        // A num of zero or less falls back to the 1-based position, so the third unnumbered row
        // reads 3.
        h.num.text  = (if (it.number > 0) it.number else position + 1).toString()
        h.name.text = it.name
        // logo art, transparent placeholder
        loadUrl(h.logo, it.icon, R.drawable.transparent)
        // Favourites are matched by id, so every row carrying that id shows the mark.
        h.fav.visibility = if (favs.contains(it.id)) View.VISIBLE else View.GONE
        // color the row of the channel you're actually watching
        h.name.setTextColor(if (it.id == playingId) 0xFFFFB21A.toInt() else 0xFFFFFFFF.toInt())
        h.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) { val pos = h.bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onFocus(pos) }
        }
        h.itemView.setOnClickListener {
            val pos = h.bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }
}
