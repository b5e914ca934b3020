package app.host.module.connector

/** Transport that answers each request through the given responder instead of a server. */
class SyntheticSafeHttpClient(private val responder: suspend (SafeHttpRequest) -> SafeHttpResponse) : SafeHttpClient {
    /**
     * Returns whatever the responder produces, with no timeout, size limit or host checks applied.
     */
    override suspend fun execute(request: SafeHttpRequest): SafeHttpResponse = responder(request)
}
