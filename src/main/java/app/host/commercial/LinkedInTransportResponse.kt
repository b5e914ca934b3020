/*
 * Holds an HTTP status and body, plus response headers that default to an empty map.
 */
package app.host.commercial

data class LinkedInTransportResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap(),
)
