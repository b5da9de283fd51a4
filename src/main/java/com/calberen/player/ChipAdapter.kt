/*
 * Renders a row of text chips, marks the chip at index selected, and reports taps by position
 * through onClick. Replacing labels rebinds every chip, while changing selected goes through
 * refreshAll.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChipAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<ChipAdapter.VH>() {

    var labels: List<String> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    var selected: Int = 0
        set(v) { field = v; refreshAll() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chip, parent, false))

    override fun getItemCount() = labels.size

    override fun onBindViewHolder(h: VH, position: Int) {
        h.text.text = labels[position]
        // the selected state marks the active chip
        h.itemView.isSelected = position == selected
        h.itemView.setOnClickListener {
            // The position is taken at tap time, so a chip already removed reports NO_POSITION and
            // is ignored.
            val pos = h.bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }
}
