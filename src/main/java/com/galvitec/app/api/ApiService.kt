/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface that RetrofitClient turns
 * into a working instance against its base URL. Each method only builds a Call, and nothing is
 * sent until the caller runs execute or enqueue on it. Every reply is read as an ApiResponse
 * wrapper whose data type differs per endpoint, so callers check success before they use data.
 * POST endpoints send a model object as a JSON body, while GET endpoints pass a user id or genre
 * as a query parameter.
 */
package com.galvitec.app.api

import com.galvitec.app.models.ActivationStatusData
import com.galvitec.app.models.AdTask
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ChangePasswordRequest
import com.galvitec.app.models.DeleteUserRequest
import com.galvitec.app.models.ForgotPasswordRequest
import com.galvitec.app.models.Genre
import com.galvitec.app.models.LeaderboardUser
import com.galvitec.app.models.LoginRequest
import com.galvitec.app.models.LoginResponseData
import com.galvitec.app.models.MovieCategoryData
import com.galvitec.app.models.MovieTrailer
import com.galvitec.app.models.MusicRewardRequest
import com.galvitec.app.models.MusicTrack
import com.galvitec.app.models.ReferralItem
import com.galvitec.app.models.ReferralStats
import com.galvitec.app.models.RegisterRequest
import com.galvitec.app.models.RegisterResponseData
import com.galvitec.app.models.ResetPasswordRequest
import com.galvitec.app.models.RewardRequest
import com.galvitec.app.models.RewardResponse
import com.galvitec.app.models.UpdateProfileRequest
import com.galvitec.app.models.User
import com.galvitec.app.models.VerifyCodeRequest
import com.galvitec.app.models.WalletBalance
import com.galvitec.app.models.YouTubeCategoryData
import com.galvitec.app.models.YouTubeVideo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path rather than
 * the host root; for example, "login.php" against ".../api/" gives ".../api/login.php".
 */
interface ApiService {

    /**
     * The Content-Type header declares the JSON body that the Gson converter produces from the
     * request object.
     */
    @POST("register.php")
    @Headers("Content-Type: application/json")
    fun register(@Body request: RegisterRequest): Call<ApiResponse<RegisterResponseData>>

    @POST("login.php")
    @Headers("Content-Type: application/json")
    fun login(@Body request: LoginRequest): Call<ApiResponse<LoginResponseData>>

    /**
     * forgotPassword, verifyCode and resetPassword return ApiResponse<Any>, so any data field is
     * parsed into generic Gson values such as maps rather than a model class, and callers have
     * only success and error to act on.
     */
    @POST("forgot_password.php")
    @Headers("Content-Type: application/json")
    fun forgotPassword(@Body request: ForgotPasswordRequest): Call<ApiResponse<Any>>

    @POST("verify_code.php")
    @Headers("Content-Type: application/json")
    fun verifyCode(@Body request: VerifyCodeRequest): Call<ApiResponse<Any>>

    @POST("reset_password.php")
    @Headers("Content-Type: application/json")
    fun resetPassword(@Body request: ResetPasswordRequest): Call<ApiResponse<Any>>

    /**
     * The Int id is appended as a user_id query parameter, so userId 42 becomes
     * "activation_status.php?user_id=42".
     */
    @GET("activation_status.php")
    fun checkActivation(@Query("user_id") userId: Int): Call<ApiResponse<ActivationStatusData>>

    @GET("get_user.php")
    fun getUser(@Query("user_id") userId: Int): Call<ApiResponse<User>>

    @POST("update_profile.php")
    @Headers("Content-Type: application/json")
    fun updateProfile(@Body request: UpdateProfileRequest): Call<ApiResponse<User>>

    @POST("change_password.php")
    @Headers("Content-Type: application/json")
    fun changePassword(@Body request: ChangePasswordRequest): Call<ApiResponse<Any>>

    @POST("delete_user.php")
    @Headers("Content-Type: application/json")
    fun deleteUser(@Body request: DeleteUserRequest): Call<ApiResponse<Any>>

    @GET("get_wallet_balance.php")
    fun getWalletBalance(@Query("user_id") userId: Int): Call<ApiResponse<WalletBalance>>

    /**
     * rewardPoints and rewardAdPoints take the same RewardRequest and return the same
     * RewardResponse; only the endpoint path differs.
     */
    @POST("reward_points.php")
    @Headers("Content-Type: application/json")
    fun rewardPoints(@Body request: RewardRequest): Call<ApiResponse<RewardResponse>>

    @GET("get_user_rank.php")
    fun getUserRank(@Query("user_id") userId: Int): Call<ApiResponse<LeaderboardUser>>

    /**
     * The list endpoints give a null data field, not an empty list, when the server leaves it out,
     * because ApiResponse.data is nullable.
     */
    @GET("get_leaderboard.php")
    fun getLeaderboard(): Call<ApiResponse<List<LeaderboardUser>>>

    @GET("get_referral_stats.php")
    fun getReferralStats(@Query("user_id") userId: Int): Call<ApiResponse<ReferralStats>>

    @GET("get_referral_list.php")
    fun getReferralList(@Query("user_id") userId: Int): Call<ApiResponse<List<ReferralItem>>>

    @GET("check_and_award_referrals.php")
    fun checkAndAwardReferrals(@Query("user_id") userId: Int): Call<ApiResponse<ReferralStats>>

    @GET("get_ads.php")
    fun getAds(): Call<ApiResponse<List<AdTask>>>

    @POST("reward_ad_points.php")
    @Headers("Content-Type: application/json")
    fun rewardAdPoints(@Body request: RewardRequest): Call<ApiResponse<RewardResponse>>

    @GET("get_random_movies.php")
    fun getRandomMovies(): Call<ApiResponse<List<MovieTrailer>>>

    @GET("get_movie_trailers.php")
    fun getMovieTrailers(): Call<ApiResponse<List<MovieCategoryData>>>

    @GET("get_random_youtube_videos.php")
    fun getRandomYouTubeVideos(): Call<ApiResponse<List<YouTubeVideo>>>

    @GET("get_youtube_videos.php")
    fun getYouTubeVideos(): Call<ApiResponse<List<YouTubeCategoryData>>>

    @GET("get_trending_music.php")
    fun getTrendingMusic(): Call<ApiResponse<List<MusicTrack>>>

    @GET("get_genres.php")
    fun getGenres(): Call<ApiResponse<List<Genre>>>

    /**
     * Retrofit URL-encodes the genre string in the query, so names with spaces or symbols arrive
     * intact.
     */
    @GET("get_music_by_genre.php")
    fun getMusicByGenre(@Query("genre") genre: String): Call<ApiResponse<List<MusicTrack>>>

    @POST("reward_music_points.php")
    @Headers("Content-Type: application/json")
    fun rewardMusicPoints(@Body request: MusicRewardRequest): Call<ApiResponse<RewardResponse>>

    /**
     * Gson writes the map as a flat JSON object, with each key as a field name and its Int as the
     * value, so the caller chooses the keys.
     */
    @POST("award_pending_referral_points.php")
    @Headers("Content-Type: application/json")
    fun awardReferralPoints(@Body request: Map<String, Int>): Call<ApiResponse<Any>>
}
