/*
 * Binds media items into rows or tiles and forwards taps, long presses and menu clicks to whatever
 * listener the host function returns at that moment. The fragment fills it through setItems and
 * setSelected. Selection is tracked by uri string, so a new item object with the same uri keeps
 * its mark after a reload. A change to layoutMode only shows after a full rebind, which is why the
 * fragment notifies right after setting it.
 */
package com.brarazo.mediapicker.presentation.fragments.medialist

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarazo.mediapicker.core.listeners.MediaPickerListener
import com.brarazo.mediapicker.domain.constants.LayoutMode
import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.VideoItem
import com.brarazo.mediapicker.m.UiUtils
import com.bumptech.glide.Glide
import com.draranor.video_converter_compressor.R

/**
 * Rows (LIST) or tiles (GRID) of media items. Both item layouts carry the same view ids.
 */
internal class MediaListAdapter(
    private val host: () -> MediaPickerListener?,
) : RecyclerView.Adapter<MediaListAdapter.Holder>() {

    /**
     * Set by the fragment before each full refresh; it also selects the item view type.
     */
    var layoutMode: LayoutMode = LayoutMode.LIST
    private val items = ArrayList<FilterOption>()
    /**
     * Uri strings, so duplicates in the selected list collapse to one entry.
     */
    private val selectedUris = HashSet<String>()

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not show until the next call.
     */
    fun setItems(list: List<FilterOption>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelected(list: List<FilterOption>) {
        selectedUris.clear()
        list.forEach { selectedUris.add(it.uriString) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * LIST is 0 and GRID is 1, so a mode switch makes RecyclerView inflate holders from the other
     * layout instead of reusing old ones.
     */
    override fun getItemViewType(position: Int): Int = layoutMode.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == LayoutMode.GRID.ordinal) R.layout.picker_item_media_grid
        else R.layout.picker_item_media_list
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val listener = host()
        // The check mark needs both this and the host being in selection mode.
        val selected = item.uriString in selectedUris
        holder.title.text = item.displayName
        holder.subtitle.text = describe(item)
        // Any item that is not an AudioItem, plain FilterOption included, gets the video icon
        // while loading or on failure.
        val placeholder = if (item is AudioItem) R.drawable.picker_ic_audio else R.drawable.picker_ic_video
        Glide.with(holder.thumbnail)
            .load(Uri.parse(item.uriString))
            .placeholder(placeholder)
            .error(placeholder)
            .centerCrop()
            .into(holder.thumbnail)
        holder.check.visibility =
            if (listener?.isInSelectionMode() == true && selected) View.VISIBLE else View.GONE
        holder.menuButton.visibility = if (listener?.isItemMenuEnabled() == true) View.VISIBLE else View.GONE
        // The click handler is set on every bind, even while the button is hidden, and looks the
        // host up again when clicked.
        holder.menuButton.setOnClickListener { anchor ->
            val popup = PopupMenu(anchor.context, anchor)
            popup.inflate(R.menu.picker_item_menu)
            popup.setOnMenuItemClickListener { menuItem -> host()?.onItemMenuClick(item, menuItem) ?: false }
            popup.show()
        }
        holder.itemView.setOnClickListener {
            val current = host() ?: return@setOnClickListener
            // In selection mode, a tap on a marked item unselects it; any other tap goes to
            // onItemClick. With no host the tap is ignored.
            if (current.isInSelectionMode() && item.uriString in selectedUris) current.onItemUnselected(item)
            else current.onItemClick(item)
        }
        holder.itemView.setOnLongClickListener { host()?.onItemLongClick(item) ?: false }
    }

    private fun describe(item: FilterOption): String = with(UiUtils) {
        val duration = when (item) {
            is AudioItem -> item.duration
            is VideoItem -> item.duration
            else -> null
        }
        val size = item.size.formatFileSize()
        // Only audio and video items have a duration; zero or less shows the size alone, e.g. a 0
        // ms clip shows just its size.
        if (duration == null || duration <= 0) size else "$size \u2022 ${duration.formatDuration()}"
    }

    /**
     * Views are looked up once per holder; a missing id throws when the holder is created.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.need(R.id.iv_picker_thumbnail)
        val title: TextView = view.need(R.id.tv_picker_title)
        val subtitle: TextView = view.need(R.id.tv_picker_subtitle)
        val check: ImageView = view.need(R.id.iv_picker_check)
        val menuButton: View = view.need(R.id.ib_picker_item_menu)

        private companion object {
            fun <T : View> View.need(id: Int): T = findViewById(id)
                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
        }
    }
}
