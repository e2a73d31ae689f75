// Stand-in for the network-monitor library: the listener of connectivity changes.
package com.network.monitor

object NetworkStatus {
    /** [status] is the ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    interface Listener {
        fun onStatusChanged(status: Int, isActive: Boolean, networkChanged: Boolean)
    }
}
