/*
 * Connection levels used by ConnectionMonitor: full access, network without reachability, or no
 * network.
 */
package com.lanmetra.util

enum class ConnectionState {
    Online, Limited, Offline
}
