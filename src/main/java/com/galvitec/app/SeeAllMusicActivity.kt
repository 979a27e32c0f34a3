/*
 * Shows a two-column grid of music tracks, either the trending set or one genre, as chosen by
 * intent extras, with a shimmer placeholder grid while a request runs. loadData is called from
 * onCreate and again from every onResume. Each time, it shows the shimmer and enqueues one network
 * call. On success the shared musicList is refilled and a new adapter is attached. Any failure
 * hides the shimmer and shows a snackbar. Tapping a track opens the player only when its claimed
 * flag in preferences is not set.
 */
package com.galvitec.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.MusicTrack
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeeAllMusicActivity : AppCompatActivity() {
    
    /**
     * Opened lazily on first use, which comes after the activity has a context; the file name
     * matches the one the adapters read.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("CinemaxPrefs", MODE_PRIVATE) }
    
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var rvMusic: RecyclerView
    private lateinit var shimmerContainer: LinearLayout
    private lateinit var shimmerRecyclerView: RecyclerView
    /**
     * The adapter holds this list itself, not a copy of it, so clear and addAll on a later load
     * change the adapter's data directly.
     */
    private var musicList = mutableListOf<MusicTrack>()
    
    private var currentGenre: String? = null
    private var isTrendingMode: Boolean = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_all_music)
        
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        rvMusic = findViewById(R.id.rvMusic)
        shimmerContainer = findViewById(R.id.shimmerContainer)
        shimmerRecyclerView = findViewById(R.id.shimmerRecyclerView)
        
        currentGenre = intent.getStringExtra("genre")
        // When is_trending is true it overrides any genre extra (see loadData).
        isTrendingMode = intent.getBooleanExtra("is_trending", false)
        val title = intent.getStringExtra("title") ?: "Music"
        tvTitle.text = title
        
        btnBack.setOnClickListener { finish() }
        
        // Two columns, matching the shimmer grid so the layout does not jump when the real list
        // appears.
        rvMusic.layoutManager = GridLayoutManager(this, 2)
        
        loadData()
    }
    
    override fun onResume() {
        super.onResume()
        loadData()
    }
    
    private fun loadData() {
        showShimmer()
        
        // Trending mode is checked first; if neither trending nor a genre is set, no request is
        // made.
        when {
            isTrendingMode -> loadTrendingMusic()
            currentGenre != null -> loadMusicByGenre(currentGenre!!)
        }
    }
    
    private fun showShimmer() {
        shimmerContainer.visibility = View.VISIBLE
        rvMusic.visibility = View.GONE
        // The shimmer grid gets a new layout manager and adapter on each load, so its cells
        // restart their animation.
        shimmerRecyclerView.layoutManager = GridLayoutManager(this, 2)
        shimmerRecyclerView.adapter = ShimmerMusicGridAdapter()
    }
    
    private fun hideShimmer() {
        shimmerContainer.visibility = View.GONE
        rvMusic.visibility = View.VISIBLE
    }
    
    private fun loadTrendingMusic() {
        RetrofitClient.getInstance().getTrendingMusic().enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                // Both the HTTP status and the body's success flag must pass; a null data field
                // yields an empty grid, not an error.
                if (response.isSuccessful && response.body()?.success == true) {
                    musicList.clear()
                    musicList.addAll(response.body()?.data ?: emptyList())
                    hideShimmer()
                    setupAdapter()
                } else {
                    // hideShimmer makes rvMusic visible again, so an adapter from an earlier
                    // successful load keeps showing its old items.
                    hideShimmer()
                    Snackbar.make(findViewById(android.R.id.content), "Failed to load", Snackbar.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {
                hideShimmer()
                Snackbar.make(findViewById(android.R.id.content), "Connection failed", Snackbar.LENGTH_SHORT).show()
            }
        })
    }
    
    private fun loadMusicByGenre(genre: String) {
        // Same handling as loadTrendingMusic; only the endpoint and its genre argument differ.
        RetrofitClient.getInstance().getMusicByGenre(genre).enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    musicList.clear()
                    musicList.addAll(response.body()?.data ?: emptyList())
                    hideShimmer()
                    setupAdapter()
                } else {
                    hideShimmer()
                    Snackbar.make(findViewById(android.R.id.content), "Failed to load", Snackbar.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {
                hideShimmer()
                Snackbar.make(findViewById(android.R.id.content), "Connection failed", Snackbar.LENGTH_SHORT).show()
            }
        })
    }
    
    /**
     * A new adapter is built on every successful load, which rebinds all cards and rereads their
     * claimed flags.
     */
    private fun setupAdapter() {
        val adapter = SeeAllMusicAdapter(
            music = musicList,
            prefs = prefs,
            onItemClick = { track ->
                val isClaimed = prefs.getBoolean("claimed_music_${track.id}", false)
                if (isClaimed) {
                    Snackbar.make(findViewById(android.R.id.content), "Already earned CP for this song!", Snackbar.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(this, MusicPlayerActivity::class.java).apply {
                        // The player receives the track fields as extras; watch_seconds is passed
                        // under the key "watch_duration".
                        putExtra("music_id", track.id)
                        putExtra("title", track.title)
                        putExtra("artist", track.artist)
                        putExtra("audio_url", track.audio_url)
                        putExtra("points", track.points)
                        putExtra("watch_duration", track.watch_seconds)
                    }
                    startActivity(intent)
                }
            }
        )
        rvMusic.adapter = adapter
    }
    
    inner class ShimmerMusicGridAdapter : RecyclerView.Adapter<ShimmerMusicGridAdapter.ShimmerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shimmer_music_grid_item, parent, false)
            return ShimmerViewHolder(view)
        }
        /**
         * The cast needs the root of shimmer_music_grid_item to be a ShimmerFrameLayout, or
         * binding throws ClassCastException.
         */
        override fun onBindViewHolder(holder: ShimmerViewHolder, position: Int) {
            (holder.itemView as ShimmerFrameLayout).startShimmer()
        }
        /**
         * Always six placeholder cells, whatever the real list size turns out to be.
         */
        override fun getItemCount() = 6
        inner class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
