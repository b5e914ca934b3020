/*
 * Both public calls go through authorizedGet, which reads the credential providers on every
 * request, so a changed token or account id applies to the next call. A status check follows, then
 * the body is decoded inside runCatching. Missing credentials, network errors, timeouts, other
 * statuses and decode errors all end in null, so callers cannot tell these cases apart.
 */
package app.host.module.controlplane

import app.host.account.decodeCanonicalBillingSubscription
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * HTTP billing client for the control plane.
 *
 * Routes:
 * - `GET <baseUrl>/billing/subscription?tenantId=<tenantId>` → billing subscription view
 * - `GET <baseUrl>/catalogue/products`                        → product catalogue
 *
 * Credential: `Authorization: Bearer <bearerToken>` when a bearer token is
 * available, otherwise the `X-Test-Account-Id: <accountId>` header.
 * Any failure or non-200 response yields `null`.
 */
class HttpCpBillingClient(
    private val baseUrl: String,
    private val bearerTokenProvider: () -> String?,
    private val accountIdProvider: () -> String?,
    private val client: HttpClient = HttpClient(CIO) {
        /**
         * A request running past 5 s, or a connect past 2.5 s, throws, and authorizedGet turns
         * that into null.
         */
        install(HttpTimeout) {
            requestTimeoutMillis = 5_000L
            connectTimeoutMillis = 2_500L
        }
    },
) {
    // Unknown keys are skipped, so extra fields in the catalogue body do not fail decoding.
    private val json = Json { ignoreUnknownKeys = true }

    // Returns null without any network call when both providers give null; the token wins when
    // both are present.
    private suspend fun authorizedGet(path: String): HttpResponse? {
        val token = bearerTokenProvider()
        val accountId = accountIdProvider()
        if (token == null && accountId == null) return null
        return runCatching {
            client.get {
                url(baseUrl + path)
                if (token != null) {
                    bearerAuth(token)
                } else {
                    header("X-Test-Account-Id", accountId)
                }
            }
        }.getOrNull()
    }

    suspend fun subscriptionView(tenantId: String): AccountBillingSubscriptionStateDto? {
        // URLEncoder writes spaces as "+", which is rewritten to "%20", so "a b" becomes "a%20b";
        // a literal "+" was already encoded to "%2B" and is unaffected.
        val encoded = URLEncoder.encode(tenantId, StandardCharsets.UTF_8).replace("+", "%20")
        val resp = authorizedGet("/billing/subscription?tenantId=$encoded") ?: return null
        // Only exactly 200 passes; other 2xx codes also give null.
        if (resp.status.value != 200) return null
        return runCatching {
            // The raw, unencoded tenantId is the expected value.
            decodeCanonicalBillingSubscription(
                body = resp.body<String>(),
                contentType = resp.headers[HttpHeaders.ContentType],
                expectedTenantId = tenantId,
            )
        }.getOrNull()
    }

    suspend fun catalogue(): CpCatalogueProductsResponse? {
        val resp = authorizedGet("/catalogue/products") ?: return null
        if (resp.status.value != 200) return null
        return runCatching {
            json.decodeFromString<CpCatalogueProductsResponse>(resp.body<String>())
        }.getOrNull()
    }
}
