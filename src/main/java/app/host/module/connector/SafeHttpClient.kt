/*
 * Abstraction for sending a SafeHttpRequest and receiving a SafeHttpResponse.
 */
package app.host.module.connector

interface SafeHttpClient {
    suspend fun execute(request: SafeHttpRequest): SafeHttpResponse
}
