/*
 * Small view helpers shared by the screens and adapters: visibility, image loading with Glide,
 * toasts and RecyclerView focus handling for D-pad navigation.
 */
package com.calberen.player

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide

fun show(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("showView")
fun View.show(visible: Boolean) = show(this, visible)

/** A blank url shows the placeholder alone. */
fun loadUrl(view: ImageView, url: String?, placeholder: Int = R.drawable.placeholder) {
    if (url.isNullOrBlank()) {
        Glide.with(view).clear(view)
        view.setImageResource(placeholder)
        return
    }
    Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
}

@JvmName("loadInto")
fun ImageView.loadUrl(url: String?, placeholder: Int) = loadUrl(this, url, placeholder)

fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

/** Change notifications rebind rows in place, without the crossfade that drops their focus. */
fun RecyclerView.keepFocusOnUpdates() {
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
}

/** Rows take D-pad focus; the RecyclerView then scrolls the focused row into view. */
fun enableDpadScroll(holder: RecyclerView.ViewHolder) {
    holder.itemView.isFocusable = true
    holder.itemView.isClickable = true
}

/** Rebinds every row: in place when the count is unchanged, else as a new data set. */
fun RecyclerView.Adapter<*>.refreshAll(sameSize: Boolean = true) {
    if (sameSize) notifyItemRangeChanged(0, itemCount) else notifyDataSetChanged()
}
