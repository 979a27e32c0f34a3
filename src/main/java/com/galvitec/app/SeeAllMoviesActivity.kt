/*
 * Shows the movies of one category, named by an Intent extra, in a two-column grid. While the
 * request runs, a placeholder grid of six shimmering cells stands in. When the response arrives,
 * its category list is searched for an exact name match, and that category's movies are copied
 * into moviesList, which backs the real adapter. Tapping a movie either reports that a
 * SharedPreferences flag marks it as claimed, or opens WebViewPlayerActivity with the movie's
 * details. onCreate must bind the views and set the layout manager before showing the shimmer and
 * starting the call.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.MovieCategoryData
import com.galvitec.app.models.MovieTrailer
import com.facebook.shimmer.ShimmerFrameLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeeAllMoviesActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvCategoryTitle: TextView
    private lateinit var rvMovies: RecyclerView
    
    private lateinit var shimmerContainer: FrameLayout
    private lateinit var shimmerRecyclerView: RecyclerView
    
    /**
     * lazy defers getSharedPreferences until first use in the click handler, after the activity is
     * attached to its context; a plain field initializer would run too early.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE)
    }

    private var categoryName: String = ""
    /**
     * Cleared and refilled rather than replaced, because the adapter built in setupAdapter holds
     * this same list instance.
     */
    private var moviesList: MutableList<MovieTrailer> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_all_movies)

        btnBack = findViewById(R.id.btnBack)
        tvCategoryTitle = findViewById(R.id.tvCategoryTitle)
        rvMovies = findViewById(R.id.rvMovies)
        shimmerContainer = findViewById(R.id.shimmerContainer)
        shimmerRecyclerView = findViewById(R.id.shimmerRecyclerView)

        // Falls back to "Movies" when no extra is given; the same string is both the title and the
        // key matched against category names.
        categoryName = intent.getStringExtra("category_name") ?: "Movies"
        tvCategoryTitle.text = categoryName

        btnBack.setOnClickListener { finish() }

        // Each RecyclerView gets its own GridLayoutManager, since one layout manager cannot be
        // attached to two lists.
        rvMovies.layoutManager = GridLayoutManager(this, 2)
        
        showShimmer()
        loadMoviesForCategory()
    }

    private fun showShimmer() {
        shimmerContainer.visibility = View.VISIBLE
        rvMovies.visibility = View.GONE
        
        shimmerRecyclerView.layoutManager = GridLayoutManager(this, 2)
        shimmerRecyclerView.adapter = ShimmerMovieGridAdapter()
    }

    private fun hideShimmer() {
        shimmerContainer.visibility = View.GONE
        rvMovies.visibility = View.VISIBLE
    }

    private fun loadMoviesForCategory() {
        // The endpoint returns every category at once; picking the requested one happens on the
        // device in onResponse.
        RetrofitClient.getInstance().getMovieTrailers().enqueue(object : Callback<ApiResponse<List<MovieCategoryData>>> {
            override fun onResponse(call: Call<ApiResponse<List<MovieCategoryData>>>, response: Response<ApiResponse<List<MovieCategoryData>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val categories = response.body()?.data ?: emptyList()
                    
                    // Linear search with exact, case-sensitive equality; if two categories share a
                    // name, the first one in the response wins.
                    var foundCategory: MovieCategoryData? = null
                    for (category in categories) {
                        if (category.category == categoryName) {
                            foundCategory = category
                            break
                        }
                    }
                    
                    if (foundCategory != null) {
                        moviesList.clear()
                        moviesList.addAll(foundCategory.movies)
                        hideShimmer()
                        setupAdapter()
                    } else {
                        // With no matching category, the shimmer is hidden and a toast shown only
                        // when moviesList is still empty; if it already holds movies, the screen
                        // is left unchanged.
                        if (moviesList.isEmpty()) {
                            hideShimmer()
                            Toast.makeText(this@SeeAllMoviesActivity, "No movies found in this category", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    hideShimmer()
                    Toast.makeText(this@SeeAllMoviesActivity, "Failed to load movies", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ApiResponse<List<MovieCategoryData>>>, t: Throwable) {
                hideShimmer()
                Toast.makeText(this@SeeAllMoviesActivity, "Connection failed. Please try again.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupAdapter() {
        // A new adapter is created on each successful load and given moviesList plus this click
        // handler.
        val adapter = SeeAllMoviesAdapter(moviesList, this) { movie ->
            // Check if movie is already claimed
            val isClaimed: Boolean = prefs.getBoolean("claimed_movie_${movie.id}", false)
            // The flag read above uses the key "claimed_movie_" plus the id, so movie 42 maps to
            // "claimed_movie_42"; a missing key reads as false and the player opens.
            if (isClaimed) {
                Toast.makeText(this, "You already claimed CP for this movie!", Toast.LENGTH_SHORT).show()
            } else {
                // These extras carry everything the player screen receives about the movie,
                // including its points and required watch seconds.
                val intent: Intent = Intent(this, WebViewPlayerActivity::class.java).apply {
                    putExtra("movie_id", movie.id)
                    putExtra("movie_title", movie.title)
                    putExtra("movie_video_id", movie.videoId)
                    putExtra("movie_points", movie.points)
                    putExtra("watch_duration", movie.watchSeconds)
                }
                startActivity(intent)
            }
        }
        rvMovies.adapter = adapter
    }

    inner class ShimmerMovieGridAdapter : RecyclerView.Adapter<ShimmerMovieGridAdapter.ShimmerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shimmer_movie_grid_item, parent, false)
            return ShimmerViewHolder(view)
        }

        /**
         * The cast requires the root view of shimmer_movie_grid_item to be a ShimmerFrameLayout;
         * any other root would throw a ClassCastException here.
         */
        override fun onBindViewHolder(holder: ShimmerViewHolder, position: Int) {
            (holder.itemView as ShimmerFrameLayout).startShimmer()
        }

        /**
         * A fixed six placeholders, which fill three rows of the two-column grid whatever the real
         * result size.
         */
        override fun getItemCount(): Int = 6

        inner class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
