/*
 * Orders site-local IPv4 addresses first; arguments are swapped because compareValues ranks false
 * before true.
 */
package app.host.remote

import java.net.Inet4Address
import kotlin.comparisons.compareValues

internal class SiteLocalFirstComparator : Comparator<Inet4Address> {
    override fun compare(
        a: Inet4Address,
        b: Inet4Address,
    ): Int = compareValues(b.isSiteLocalAddress, a.isSiteLocalAddress)
}
