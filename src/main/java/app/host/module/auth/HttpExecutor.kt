package app.host.module.auth

/** Outbound HTTP for provider auth and control-plane calls; every request goes to a [TrustedEndpoint]. */
interface HttpExecutor {
    /**
     * Implementations check the endpoint before any network call; headers default to none.
     */
    suspend fun get(endpoint: TrustedEndpoint, headers: Map<String, String> = emptyMap()): HttpResponseResult

    /**
     * Callers pass raw field values; encoding the form body is the executor's job.
     */
    suspend fun postForm(
        endpoint: TrustedEndpoint,
        body: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponseResult

    suspend fun postJson(
        endpoint: TrustedEndpoint,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponseResult

    suspend fun putJson(
        endpoint: TrustedEndpoint,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponseResult
}
