/*
 * Row of a season's episodes, each with its image and "E<n> · title" label; taps are reported by
 * position through onClick.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    private var items: List<Item> = emptyList()

    fun setItems(list: List<Item>) { items = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
        val name: TextView = v.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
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
