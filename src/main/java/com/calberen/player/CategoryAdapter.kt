/*
 * Backs a list of category rows, each showing a label and an optional count, and reports taps by
 * adapter position through onClick. Setting labels or counts hands redrawing to refreshAll, while
 * changing selected redraws only the old and new rows.
 */
package com.calberen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    var labels: List<String> = emptyList()
        set(v) { val same = v.size == field.size; field = v; refreshAll(same) }
    var counts: List<Int>? = null
        set(v) { field = v; refreshAll() }

    var selected: Int = 0
        set(v) { val old = field; field = v
            // The bounds checks let selected be set before labels arrive or hold a stale index;
            // for example, an old value of 5 with three labels is skipped.
            if (old in labels.indices) notifyItemChanged(old)
            if (v in labels.indices) notifyItemChanged(v)
        }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView  = v.findViewById(R.id.text)
        val count: TextView = v.findViewById(R.id.count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
        enableDpadScroll(vh); return vh
    }

    override fun getItemCount() = labels.size

    override fun onBindViewHolder(h: VH, position: Int) {
        h.text.text = labels[position]
        // getOrNull means that when counts is shorter than labels, the rows past its end hide the
        // count.
        val c = counts?.getOrNull(position)
        h.count.text = c?.toString() ?: ""
        h.count.visibility = if (c != null) View.VISIBLE else View.GONE
        // set on every bind so a recycled holder never stays drawn-selected
        h.itemView.isSelected = position == selected
        h.itemView.setOnClickListener { val pos = h.bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onClick(pos) }
    }
}
