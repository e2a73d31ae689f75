// Stand-in for the network-monitor library: reports the ConnectivityManager status to its
// listeners at once and on every change.
package com.network.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

class NetworkMonitor private constructor(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<NetworkStatus.Listener>()
    private var lastStatus = currentStatus()

    init {
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { handler.post { report() } }
            override fun onLost(network: Network) { handler.post { report() } }
        })
    }

    /** Adds [listener] and reports the current status to it right away. */
    fun addListener(listener: NetworkStatus.Listener) {
        listeners.add(listener)
        val status = currentStatus()
        listener.onStatusChanged(status, status != NONE, false)
    }

    private fun report() {
        val status = currentStatus()
        val changed = status != lastStatus
        lastStatus = status
        listeners.toList().forEach { it.onStatusChanged(status, status != NONE, changed) }
    }

    @Suppress("DEPRECATION")
    private fun currentStatus(): Int = connectivity.activeNetworkInfo?.takeIf { it.isConnected }?.type ?: NONE

    companion object {
        private const val NONE = -1
        private var instance: NetworkMonitor? = null

        @JvmStatic
        fun get(context: Context): NetworkMonitor =
            instance ?: NetworkMonitor(context.applicationContext ?: context).also { instance = it }
    }
}
