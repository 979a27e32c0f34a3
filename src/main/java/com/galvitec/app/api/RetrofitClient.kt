/*
 * Builds one shared ApiService: an OkHttp client with 30-second connect, read and write timeouts
 * and an interceptor that absorbs errors, wrapped by Retrofit with Gson conversion. The service is
 * created on first access to instance and reused after that.
 */
package com.galvitec.app.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    // The system property cinemax.api.url points the app at another server, e.g. one on this machine.
    val BASE_URL: String = System.getProperty("cinemax.api.url") ?: "https://backend.example/api/"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val originalRequest = chain.request()

            // Because of this, network errors reach Retrofit callers as an unsuccessful 500
            // response with an empty body, through onResponse rather than onFailure, so body() is
            // null.
            try {
                chain.proceed(originalRequest)
            } catch (e: Exception) {
                // Si hay error de red, devolver respuesta simulada
                Response.Builder()
                    .request(originalRequest)
                    .protocol(Protocol.HTTP_1_1)
                    .code(500)
                    .message("")
                    .body(
                        ResponseBody.create(null, "")
                    )
                    .build()
            }
        }
        .build()

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * The JVM name is changed because the instance property's getter already uses getInstance.
     */
    @JvmName("getApiService")
    fun getInstance(): ApiService = instance
}
