/*
 * Fetches trailer categories from the backend on every resume and builds one inflated section per
 * category into categoriesContainer. Each section holds a two-column grid of movies driven by
 * SeeAllMoviesAdapter. The load runs asynchronously through Retrofit's enqueue, so the progress
 * bar is shown before the call and hidden in both callbacks. A tap on a movie checks the shared
 * "CinemaxPrefs" store for a claimed flag before starting WebViewPlayerActivity, and a category's
 * see-all link passes only the category name on.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.MovieCategoryData
import com.galvitec.app.models.MovieTrailer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists every trailer category with its movies; a movie opens the player, a category's see-all
 * opens SeeAllMoviesActivity. Reloaded on resume so claimed marks stay current.
 */
class MovieTrailersActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var categoriesContainer: LinearLayout

    /**
     * Lazily opened so the store is read only once the activity has a context;
     * YouTubeVideosActivity opens the same file name.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_trailers)

        btnBack = findViewById(R.id.btnBack)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        categoriesContainer = findViewById(R.id.categoriesContainer)

        // Back only finishes, returning to whichever screen started this one.
        btnBack.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate means each return to this screen, such as back from
        // the player, rebuilds the sections from a fresh fetch.
        loadCategories()
    }

    private fun loadCategories() {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance().getMovieTrailers()
            .enqueue(object : Callback<ApiResponse<List<MovieCategoryData>>> {
                override fun onResponse(
                    call: Call<ApiResponse<List<MovieCategoryData>>>,
                    response: Response<ApiResponse<List<MovieCategoryData>>>
                ) {
                    progressBar.visibility = View.GONE
                    // A reply counts only if HTTP succeeded and the body's success is true; a null
                    // data list becomes empty, which shows tvEmpty instead of failing.
                    if (response.isSuccessful && response.body()?.success == true) {
                        showCategories(response.body()?.data ?: emptyList())
                    } else {
                        Toast.makeText(this@MovieTrailersActivity, "Failed to load movies", Toast.LENGTH_SHORT).show()
                    }
                }

                // Transport or parsing failures land here, and the sections already on screen are
                // left as they were.
                override fun onFailure(call: Call<ApiResponse<List<MovieCategoryData>>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MovieTrailersActivity, "Connection failed. Please try again.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun showCategories(categories: List<MovieCategoryData>) {
        // Clearing first keeps repeated resumes from stacking duplicate sections.
        categoriesContainer.removeAllViews()
        tvEmpty.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE

        categories.forEach { category ->
            val view = LayoutInflater.from(this)
                .inflate(R.layout.item_category_with_movies, categoriesContainer, false)
            view.findViewById<TextView>(R.id.tvCategoryTitle).text = category.category
            view.findViewById<TextView>(R.id.tvSeeAll).setOnClickListener {
                val intent = Intent(this, SeeAllMoviesActivity::class.java)
                intent.putExtra("category_name", category.category)
                startActivity(intent)
            }
            val rvMovies = view.findViewById<RecyclerView>(R.id.rvMovies)
            rvMovies.layoutManager = GridLayoutManager(this, 2)
            // Nested scrolling is turned off so the inner grid does not take nested scroll
            // gestures itself.
            rvMovies.isNestedScrollingEnabled = false
            rvMovies.adapter = SeeAllMoviesAdapter(category.movies, this) { movie -> openMovie(movie) }
            categoriesContainer.addView(view)
        }
    }

    private fun openMovie(movie: MovieTrailer) {
        // A movie whose claimed_movie_<id> flag is true gets a toast and never reopens the player;
        // for example, a movie with id 7 checks claimed_movie_7.
        if (prefs.getBoolean("claimed_movie_${movie.id}", false)) {
            Toast.makeText(this, "You already claimed CP for this movie!", Toast.LENGTH_SHORT).show()
            return
        }
        // The player receives the id, title, video id, points and required watch seconds as extras
        // under these exact key names, with the seconds under "watch_duration".
        val intent = Intent(this, WebViewPlayerActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_video_id", movie.videoId)
            putExtra("movie_points", movie.points)
            putExtra("watch_duration", movie.watchSeconds)
        }
        startActivity(intent)
    }
}
