/*
 * Shows channels in a RecyclerView, each row with a logo, name, category and a star that is filled
 * when the channel's channel_id is in favouriteIds. Tapping the star or long-pressing the row
 * changes that caller-supplied set in place, redraws the star and reports the new state through
 * onFavouriteToggle. A plain row tap goes to onSelect. updateList replaces the whole list and
 * redraws every row.
 */
package com.soltabex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

class ChannelAdapter(
    private var items: List<Channel>,
    private val favouriteIds: MutableSet<Int>,
    private val onSelect: (Channel) -> Unit,
    private val onFavouriteToggle: (Channel, Boolean) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.ivChannelLogo)
        val name: TextView  = v.findViewById(R.id.tvChannelName)
        val cat: TextView   = v.findViewById(R.id.tvChannelCategory)
        val fav: ImageView  = v.findViewById(R.id.ivFavourite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.name.text = ch.name
        // An empty string is set for a null group_title so a recycled row never keeps the previous
        // channel's category.
        holder.cat.text  = ch.group_title ?: ""

        holder.logo.load(ch.logo) {
            placeholder(R.drawable.ic_placeholder)
            error(R.drawable.ic_placeholder)
        }

        // Favourite icon — tapping the star toggles favourite
        val isFav = ch.channel_id != null && favouriteIds.contains(ch.channel_id)
        // The star is set on every bind because recycled holders keep the last row's icon. A null
        // channel_id always gives the outline star.
        holder.fav.setImageResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_outline)

        holder.fav.setOnClickListener {
            // With no channel_id a star tap does nothing.
            ch.channel_id?.let { id ->
                val wasFav = favouriteIds.contains(id)
                if (wasFav) favouriteIds.remove(id) else favouriteIds.add(id)
                // The icon and the callback both take the opposite of wasFav.
                holder.fav.setImageResource(if (wasFav) R.drawable.ic_star_outline else R.drawable.ic_star_filled)
                onFavouriteToggle(ch, !wasFav)
            }
        }

        // Tap on the row selects the channel; long-press also toggles favourite
        holder.itemView.isFocusable = true
        // Rows can take focus from a D-pad or remote, but a touch tap does not focus the row
        // first, so the first tap clicks.
        holder.itemView.isFocusableInTouchMode = false
        holder.itemView.setOnClickListener {
            onSelect(ch)
        }
        holder.itemView.setOnLongClickListener {
            // Without a channel_id this returns false, so the long-press is not consumed.
            ch.channel_id?.let { id ->
                val wasFav = favouriteIds.contains(id)
                if (wasFav) favouriteIds.remove(id) else favouriteIds.add(id)
                holder.fav.setImageResource(if (wasFav) R.drawable.ic_star_outline else R.drawable.ic_star_filled)
                onFavouriteToggle(ch, !wasFav)
                true
            } ?: false
        }
    }

    /**
     * The favourites set is kept, so redrawn stars still show the current favourites.
     */
    fun updateList(newItems: List<Channel>) {
        items = newItems
        notifyDataSetChanged()
    }
}
