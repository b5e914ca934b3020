/*
 * Picks one LAN-reachable IPv4 address of this machine, or null if none exists or enumeration
 * throws.
 */
package app.host.remote

import java.net.Inet4Address
import java.net.NetworkInterface

object LanAddress {
    fun firstIPv4(): String? =
        runCatching {
            // Skips down and loopback interfaces plus link-local addresses; the stable sort keeps
            // enumeration order among equally ranked addresses.
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.asSequence()
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { it.inetAddresses.toList().asSequence() }
                ?.filterIsInstance<Inet4Address>()
                ?.filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?.sortedWith(SiteLocalFirstComparator())
                ?.firstOrNull()
                ?.hostAddress
        }.getOrNull()
}
