/*
 * Offers two connectivity checks. One is a real TCP reachability probe of the backend's host. The
 * other only asks the system whether the active network reports internet capability, without
 * contacting anything.
 */
package com.galvitec.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galvitec.app.api.RetrofitClient
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

object NetworkUtils {

    /**
     * Blocking: opens a TCP connection to the backend's host and port, so call it off the main
     * thread.
     */
    fun hasInternetConnection(): Boolean {
        val url = URL(RetrofitClient.BASE_URL)
        // URL.port is -1 when the base URL names no port, so the scheme's default is used, such as
        // 443 for https.
        val port = if (url.port != -1) url.port else url.defaultPort
        return try {
            // The connect gives up after 1500 ms; any IOException, including a timeout or an
            // unresolved host, yields false, and use closes the socket either way.
            Socket().use { it.connect(InetSocketAddress(url.host, port), 1500) }
            true
        } catch (e: IOException) {
            false
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as unavailable.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
