/*
 * Describes one outgoing call by a path relative to a base URL, with a 30,000 ms default timeout.
 */
package app.host.module.connector

data class SafeHttpRequest(val method: String, val relativePath: String, val headers: Map<String, String> = emptyMap(), val body: String? = null, val timeoutMillis: Long = 30_000, val trustedBaseOverrideUrl: String? = null)
