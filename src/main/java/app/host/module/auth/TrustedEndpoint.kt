package app.host.module.auth

/** A provider URL pinned to the host it must resolve to; executors refuse a URL whose host differs. */
data class TrustedEndpoint(
    val url: String,
    val expectedHost: String,
)
