/*
 * Fills grid cells from a list of MovieTrailer items, showing each item's title, formatted watch
 * time and a thumbnail fetched by its videoId. A per-movie claimed flag in shared preferences
 * decides whether the cell shows the CP reward or a checkmark. The flag is read again on every
 * bind, so a cell shows the stored state only when it is rebound. Clicks pass the bound movie to
 * the caller's callback.
 */
package com.galvitec.app

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvitec.app.models.MovieTrailer

class SeeAllMoviesAdapter(
    private val movies: List<MovieTrailer>,
    private val context: AppCompatActivity,
    private val onItemClick: (MovieTrailer) -> Unit
) : RecyclerView.Adapter<SeeAllMoviesAdapter.MovieViewHolder>() {
    
    /**
     * This is the same preferences file the music screen reads, so claim flags from both live in
     * one store.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("CinemaxPrefs", android.content.Context.MODE_PRIVATE)
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_grid, parent, false)
        return MovieViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(movies[position])
    }
    
    override fun getItemCount() = movies.size
    
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivThumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
        private val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
        private val tvCheckmark: TextView = itemView.findViewById(R.id.tvCheckmark)
        
        /**
         * Holders are recycled, so each branch below sets both the points and checkmark visibility
         * to clear the state left by the previous movie.
         */
        fun bind(movie: MovieTrailer) {
            tvTitle.text = movie.title
            tvDuration.text = movie.formattedWatchTime
            
            // Check if already claimed
            val isClaimed = prefs.getBoolean("claimed_movie_${movie.id}", false)
            // The key is "claimed_movie_" plus the id, so id 7 gives "claimed_movie_7"; a missing
            // key counts as unclaimed.
            if (isClaimed) {
                tvPoints.visibility = View.GONE
                tvCheckmark.visibility = View.VISIBLE
            } else {
                tvPoints.text = "${movie.points} CP"
                tvPoints.visibility = View.VISIBLE
                tvCheckmark.visibility = View.GONE
            }
            
            // The URL is built only from videoId; the same placeholder is shown while loading and
            // if the fetch fails.
            val thumbnailUrl = "https://img.youtube.com/vi/${movie.videoId}/hqdefault.jpg"
            Glide.with(itemView.context)
                .load(thumbnailUrl)
                .placeholder(R.drawable.video_placeholder)
                .error(R.drawable.video_placeholder)
                .into(ivThumbnail)
            
            // The listener is replaced on every bind so it captures the movie now in this cell
            // rather than an earlier one.
            itemView.setOnClickListener {
                onItemClick(movie)
            }
        }
    }
}
