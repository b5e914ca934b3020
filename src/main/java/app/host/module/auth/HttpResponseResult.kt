package app.host.module.auth

/** Status 0 marks a transport failure (no answer); timedOut is set only when the call timed out. */
data class HttpResponseResult(
    val status: Int,
    val body: String,
    val timedOut: Boolean = false,
) {
    /**
     * Only 2xx counts, so 3xx and status 0 transport failures are both not ok.
     */
    val isOk: Boolean get() = status in 200..299
}
