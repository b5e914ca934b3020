package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.account.EntraHostConfig
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.KtorHttpExecutor
import app.host.module.auth.TrustedEndpoint
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.net.URI

private suspend fun executeStoreHttpRequest(
    executor: HttpExecutor,
    method: AgentStoreProxyMethod,
    endpoint: TrustedEndpoint,
    canonicalJsonBody: String?,
    headers: Map<String, String>,
): HttpResponseResult = try {
    // Any exception here, including a missing body for POST or PUT, becomes status 0 with an empty
    // body rather than reaching the caller.
    when (method) {
        AgentStoreProxyMethod.GET -> executor.get(endpoint, headers)
        AgentStoreProxyMethod.POST -> executor.postJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AgentStoreProxyMethod.PUT -> executor.putJson(endpoint, requireNotNull(canonicalJsonBody), headers)
        AgentStoreProxyMethod.DELETE -> executeDeleteRequest(executor, endpoint, headers)
    }
} catch (_: Throwable) {
    HttpResponseResult(statusCode = 0, responseBody = "", isTimeout = false)
}

private suspend fun executeDeleteRequest(
    executor: HttpExecutor,
    endpoint: TrustedEndpoint,
    headers: Map<String, String>,
): HttpResponseResult {
    // A dedicated delete executor takes precedence; the Ktor path and the override fallback apply
    // only when it is absent.
    if (executor is AgentStoreDeleteHttpExecutor) {
        return executor.delete(endpoint, headers)
    }
    if (executor is KtorHttpExecutor) {
        // Enforce SSRF validation
        val uri = URI(endpoint.url)
        if (uri.userInfo != null) {
            throw IllegalArgumentException("Credentials in URL are forbidden")
        }
        // A host mismatch throws, and the outer catch turns that into the status-0 result.
        if (!uri.host.equals(endpoint.host, ignoreCase = true)) {
            throw IllegalArgumentException("SSRF Blocked: Target host ${uri.host} does not match expected trusted host ${endpoint.host}")
        }

        // Extract the private 'client' field from KtorHttpExecutor via reflection
        val clientField = KtorHttpExecutor::class.java.getDeclaredField("client")
        clientField.isAccessible = true
        val client = clientField.get(executor) as HttpClient

        // Execute true HTTP DELETE request via Ktor client
        val response = client.request {
            url(endpoint.url)
            method = HttpMethod.Delete
            headers.forEach { (k, v) -> header(k, v) }
        }
        return HttpResponseResult(
            statusCode = response.status.value,
            responseBody = response.bodyAsText(),
            isTimeout = false,
            headerValue = response.headers[HttpHeaders.ContentType],
        )
    }
    // Fall back to a POST carrying a method-override header for other executors
    return executor.postJson(endpoint, "{}", headers + ("X-HTTP-Method-Override" to "DELETE"))
}

/**
 * Every failure, including reflection on "config", yields null, so callers cannot tell a bad base
 * URL from a missing field.
 */
private fun AccountAuthCoordinator.resolveTrustedControlPlaneEndpoint(controlPlanePath: String): TrustedEndpoint? = runCatching {
    val configField = AccountAuthCoordinator::class.java.getDeclaredField("config")
    configField.isAccessible = true
    val config = configField.get(this) as EntraHostConfig
    val parsed = URI(config.cpBaseUrl.trim())
    // A null scheme also fails both comparisons, so only explicit http or https bases pass.
    if (parsed.host == null || parsed.userInfo != null ||
        (!parsed.scheme.equals("http", ignoreCase = true) && !parsed.scheme.equals("https", ignoreCase = true))
    ) {
        return null
    }
    // Trimming trailing slashes means a base ending in "/" plus a path starting with "/" joins
    // with a single slash.
    val normalizedBase = parsed.toASCIIString().trimEnd('/')
    val url = normalizedBase + controlPlanePath
    TrustedEndpoint(url, requireNotNull(URI(url).host))
}.getOrNull()

private fun AccountAuthCoordinator.readCoordinatorHttpExecutor(): HttpExecutor? = runCatching {
    val executorField = AccountAuthCoordinator::class.java.getDeclaredField("httpExecutor")
    executorField.isAccessible = true
    executorField.get(this) as? HttpExecutor
}.getOrNull()

private fun AccountAuthCoordinator.readLocalStoredAnchorHeaders(): Map<String, String>? = runCatching {
    val readSessionMethod = AccountAuthCoordinator::class.java.getDeclaredMethod("readStoredSession")
    readSessionMethod.isAccessible = true
    // This returns null from the whole function, not just from the lambda, because runCatching is
    // inline.
    val stored = readSessionMethod.invoke(this) ?: return null
    val sessionField = stored.javaClass.getDeclaredField("session")
    sessionField.isAccessible = true
    val session = sessionField.get(stored) ?: return null
    val anchorMethod = session.javaClass.getDeclaredMethod("anchorHeaders")
    anchorMethod.isAccessible = true
    // The cast is unchecked, so a map with other key or value types is not rejected here.
    anchorMethod.invoke(session) as? Map<String, String>
}.getOrNull()

private fun AccountAuthCoordinator.readLocalStoredAccountId(): String? = runCatching {
    val readSessionMethod = AccountAuthCoordinator::class.java.getDeclaredMethod("readStoredSession")
    readSessionMethod.isAccessible = true
    val stored = readSessionMethod.invoke(this) ?: return null
    val sessionField = stored.javaClass.getDeclaredField("session")
    sessionField.isAccessible = true
    val session = sessionField.get(stored) ?: return null
    val accountField = session.javaClass.getDeclaredField("account")
    accountField.isAccessible = true
    val account = accountField.get(session) ?: return null
    val accountIdField = account.javaClass.getDeclaredField("accountId")
    accountIdField.isAccessible = true
    (accountIdField.get(account) as? String)
}.getOrNull()
