package app.host.model.ssrf

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

/**
 * Checks a provider or connector base URL before the host connects to it. Only http(s) URLs with a
 * host and no user info pass; every address the host resolves to is checked. Unspecified,
 * multicast and link-local addresses (which include cloud metadata endpoints) are always refused;
 * loopback and private ranges only when [validate] is not told to allow them, and then plain
 * http is refused too.
 */
object SsrfGuard {
    sealed class Result {
        data object Allowed : Result()

        data class Rejected(val reason: String) : Result()
    }

    fun validate(url: String, allowPrivate: Boolean): Result {
        val uri = try {
            // Surrounding whitespace is trimmed first so it does not fail the parse.
            URI(url.trim())
        } catch (_: URISyntaxException) {
            return Result.Rejected("endpoint is not a valid URL")
        }
        val scheme = uri.scheme?.lowercase() ?: return Result.Rejected("endpoint must use http or https")
        if (scheme != "http" && scheme != "https") return Result.Rejected("endpoint must use http or https")
        // When private targets are refused, plain http is refused too, even for a public host.
        if (!allowPrivate && scheme != "https") return Result.Rejected("cloud endpoints must use https")
        if (uri.rawUserInfo != null) return Result.Rejected("endpoint must not carry user info")
        // URI keeps the brackets of an IPv6 literal, so they are stripped before resolution. A
        // host URI cannot parse as a server authority comes back null and is refused.
        val host = uri.host?.removeSurrounding("[", "]")?.takeIf { it.isNotBlank() }
            ?: return Result.Rejected("endpoint host is missing")
        val addresses = try {
            InetAddress.getAllByName(host).toList()
        } catch (_: UnknownHostException) {
            return Result.Rejected("endpoint host cannot be resolved")
        } catch (_: SecurityException) {
            return Result.Rejected("endpoint host cannot be resolved")
        }
        if (addresses.isEmpty()) return Result.Rejected("endpoint host cannot be resolved")
        // Every resolved address must pass; one forbidden record rejects the whole URL.
        for (address in addresses) {
            val target = unmapped(address)
            when {
                // These addresses are refused whether or not allowPrivate is set.
                target.isAnyLocalAddress || target.isMulticastAddress || target.isLinkLocalAddress || isReservedV4(target) ->
                    return Result.Rejected("endpoint resolves to a forbidden address")
                !allowPrivate && isPrivate(target) ->
                    return Result.Rejected("endpoint resolves to a private or loopback address")
            }
        }
        return Result.Allowed
    }

    private fun isPrivate(address: InetAddress): Boolean {
        if (address.isLoopbackAddress || address.isSiteLocalAddress) return true
        val bytes = address.address
        return when (address) {
            // 100.64.0.0/10 carrier-grade NAT
            is Inet4Address -> bytes[0].toInt() and 0xFF == 100 && bytes[1].toInt() and 0xC0 == 64
            // fc00::/7 unique local
            is Inet6Address -> bytes[0].toInt() and 0xFE == 0xFC
            else -> false
        }
    }

    // 0.0.0.0/8 and the limited broadcast address are never reachable destinations.
    private fun isReservedV4(address: InetAddress): Boolean {
        if (address !is Inet4Address) return false
        val bytes = address.address
        return bytes[0].toInt() == 0 || bytes.all { it.toInt() and 0xFF == 0xFF }
    }

    // An IPv4-mapped IPv6 address (::ffff:a.b.c.d) is judged as the IPv4 address it carries.
    private fun unmapped(address: InetAddress): InetAddress {
        if (address !is Inet6Address) return address
        val bytes = address.address
        // The mapped form is ten zero bytes, then 0xFF 0xFF, then the four IPv4 bytes.
        val mapped = (0 until 10).all { bytes[it].toInt() == 0 } && bytes[10].toInt() and 0xFF == 0xFF && bytes[11].toInt() and 0xFF == 0xFF
        // getByAddress with four bytes builds an IPv4 address without any name lookup.
        return if (mapped) InetAddress.getByAddress(bytes.copyOfRange(12, 16)) else address
    }
}
