/*
 * Unchecked exception for a rate limit that carries the seconds to wait before retrying.
 */
package app.host.commercial

class XeroRateLimitException(
    val retryAfterSeconds: Int,
    message: String
) : RuntimeException(message)
