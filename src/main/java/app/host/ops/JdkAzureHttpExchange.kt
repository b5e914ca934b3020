/*
 * Performs one blocking HTTP exchange per call with the JDK client, returning the status code and
 * body text.
 */
package app.host.ops

/** java.net.http implementation; the client is created lazily. */
class JdkAzureHttpExchange(
    private val connectTimeout: java.time.Duration = java.time.Duration.ofSeconds(4),
    private val requestTimeout: java.time.Duration = java.time.Duration.ofSeconds(10),
) : AzureHttpExchange {
    /**
     * Built on the first execute and then reused. The connect timeout belongs to the client; the
     * request timeout is set on each request.
     */
    private val client: java.net.http.HttpClient by lazy {
        java.net.http.HttpClient.newBuilder().connectTimeout(connectTimeout).build()
    }

    override fun execute(request: AzureHttpExchange.Request): AzureHttpExchange.Response {
        val builder = java.net.http.HttpRequest.newBuilder()
            .uri(java.net.URI.create(request.url))
            .timeout(requestTimeout)
        request.headers.forEach { (k, v) -> builder.header(k, v) }
        // Only POST sends a body, with null sent as empty; any other method is sent as GET.
        when (request.method.uppercase()) {
            "POST" -> builder.POST(
                java.net.http.HttpRequest.BodyPublishers.ofString(request.body ?: "")
            )
            else -> builder.GET()
        }
        // send blocks, and timeout, I/O and interrupt exceptions propagate to the caller.
        val response = client.send(
            builder.build(),
            java.net.http.HttpResponse.BodyHandlers.ofString(),
        )
        return AzureHttpExchange.Response(response.statusCode(), response.body() ?: "")
    }
}
