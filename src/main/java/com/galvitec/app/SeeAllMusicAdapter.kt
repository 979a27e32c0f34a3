/*
 * Fills music cards from a list of MusicTrack items, showing title, artist, CP reward and
 * formatted watch time. Each card shows a cover image when a cover URL is present and an emoji
 * icon when it is not. A claimed flag read from the given preferences on each bind swaps the CP
 * label for a checkmark. Taps pass the bound track to the caller's callback.
 */
package com.galvitec.app

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvitec.app.models.MusicTrack

class SeeAllMusicAdapter(
    private val music: List<MusicTrack>,
    private val prefs: SharedPreferences,
    private val onItemClick: (MusicTrack) -> Unit
) : RecyclerView.Adapter<SeeAllMusicAdapter.MusicViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music_card, parent, false)
        return MusicViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        holder.bind(music[position])
    }
    
    override fun getItemCount() = music.size
    
    inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val ivMusicIcon: TextView = itemView.findViewById(R.id.ivMusicIcon)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvArtist: TextView = itemView.findViewById(R.id.tvArtist)
        private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
        private val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
        private val tvCheckmark: TextView = itemView.findViewById(R.id.tvCheckmark)
        
        fun bind(track: MusicTrack) {
            tvTitle.text = track.title
            tvArtist.text = track.artist
            // The points text is always set here, even if the card turns out to be claimed,
            // because only its visibility is switched below.
            tvPoints.text = "${track.points} CP"
            tvDuration.text = track.getFormattedWatchTime()
            
            // Load cover image or show icon
            val coverUrl = track.cover_image
            // Both null and empty cover values fall back to the emoji; both views' visibilities
            // are set on each branch because holders are recycled.
            if (!coverUrl.isNullOrEmpty()) {
                ivCover.visibility = View.VISIBLE
                ivMusicIcon.visibility = View.GONE
                Glide.with(itemView.context)
                    .load(coverUrl)
                    .placeholder(R.drawable.music_placeholder)
                    .error(R.drawable.music_placeholder)
                    .into(ivCover)
            } else {
                ivCover.visibility = View.GONE
                ivMusicIcon.visibility = View.VISIBLE
                ivMusicIcon.text = "🎧"
            }
            
            // Check if already claimed
            val isClaimed = prefs.getBoolean("claimed_music_${track.id}", false)
            if (isClaimed) {
                tvPoints.visibility = View.GONE
                tvCheckmark.visibility = View.VISIBLE
            } else {
                tvPoints.visibility = View.VISIBLE
                tvCheckmark.visibility = View.GONE
            }
            
            // The listener is reassigned on each bind so it passes the track now bound to this
            // recycled card.
            itemView.setOnClickListener { onItemClick(track) }
        }
    }
}
