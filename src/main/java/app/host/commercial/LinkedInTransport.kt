/*
 * Abstracts HTTP POST and GET calls that each return a status code and body. Implementers supply
 * postJson and get, while postJsonResponse wraps postJson's pair in a response object.
 */
package app.host.commercial

interface LinkedInTransport {
    fun postJson(
        url: String,
        headers: Map<String, String>,
        body: String,
    ): Pair<Int, String>

    /**
     * The default response has empty headers, because postJson returns only the status and body.
     */
    fun postJsonResponse(
        url: String,
        headers: Map<String, String>,
        body: String,
    ): LinkedInTransportResponse {
        val (status, responseBody) = postJson(url, headers, body)
        return LinkedInTransportResponse(status = status, body = responseBody)
    }

    fun get(
        url: String,
        headers: Map<String, String>,
    ): Pair<Int, String>
}
