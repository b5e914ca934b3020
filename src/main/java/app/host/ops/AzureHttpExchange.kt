/*
 * Wraps one HTTP call behind plain request and response values.
 */
package app.host.ops

interface AzureHttpExchange {
    fun execute(request: Request): Response

    data class Request(
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val body: String? = null
    )

    /**
     * Carries only the status code and body text; response headers are not returned.
     */
    data class Response(
        val statusCode: Int,
        val body: String
    )
}
