package app.host.account

import java.net.InetAddress
import java.net.URI

/**
 * How this host reaches the control plane: its base URL (`COLTER_CONTROL_PLANE_URL`, https unless
 * it is a loopback address) and the name it gives itself when signing in (`COLTER_HOST_DEVICE_NAME`,
 * default the machine name).
 */
data class EntraHostConfig(
    val cpBaseUrl: String,
    val deviceName: String,
) {
    init {
        // Direct construction runs the same checks, so a bad URL throws here whether or not it
        // came from the environment.
        val uri = URI(cpBaseUrl.trim())
        // Plain http is accepted only for these loopback hosts. Every other host needs https.
        val loopback = uri.host == "localhost" || uri.host == "127.0.0.1" || uri.host == "[::1]"
        require(uri.host != null && uri.userInfo == null) { "control plane URL must name a host and no credentials" }
        require(uri.scheme.equals("https", ignoreCase = true) || (loopback && uri.scheme.equals("http", ignoreCase = true))) {
            "control plane URL must use https"
        }
    }

    companion object {
        /** Null when no control plane is configured; account sign-in is then unavailable. */
        fun fromEnv(env: Map<String, String> = System.getenv()): EntraHostConfig? {
            // A blank variable counts as unset and gives null. A set but invalid URL still throws
            // from the init checks.
            val base = env["COLTER_CONTROL_PLANE_URL"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // The explicit name wins, then the machine's host name, then the fixed default.
            val name = env["COLTER_HOST_DEVICE_NAME"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: "Colter Desktop"
            // Trailing slashes are dropped so request paths can be appended after a single slash.
            return EntraHostConfig(cpBaseUrl = base.trimEnd('/'), deviceName = name)
        }
    }
}
