package app.host.module.connector

/** Transport descriptor: a base URL, its allowed host suffixes and an optional response size limit. */
data class TrustedBaseUrl(
    val baseUrl: String,
    val allowPrivate: Boolean,
    val allowedHostSuffixes: List<String> = emptyList(),
    val responseLimitBytes: Int? = null,
) { init { require(responseLimitBytes == null || responseLimitBytes in 1..8 * 1024 * 1024) } }
