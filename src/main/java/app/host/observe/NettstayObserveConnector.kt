/*
 * Runs one guarded Nettstay read cycle over Ktor and turns each endpoint's outcome into a
 * NettstaySourceResult. collect puts a deadline around collectWithinDeadline, which reads HEALTH
 * and then takes either the company token path or the credential path: login, an AUTH_ME tenant
 * check, then the remaining authenticated GETs. Every request goes through execute, which enforces
 * path and method allowlists and timeouts and hands the body to decodeResponse for byte capping,
 * JSON parsing and failure classification. The only shared state is the results map passed down
 * from collect, and fillMissing adds explicit entries for endpoints not yet in it.
 */
package app.host.observe

import app.shared.domain.ObserveEvidenceLabel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * execute prefixes every path with config.baseUrl, which the config requires to equal this origin.
 */
internal const val CANONICAL_NETTSTAY_ORIGIN = "https://api.portfolio-host.example"

/**
 * Guarded Ktor connector for Nettstay Observe endpoints.
 *
 * The connector authenticates through the CSRF cookie/header/session cookie flow,
 * never follows redirects, enforces a timeout + byte cap, and fails closed for
 * any non-2xx or malformed response. Mutating methods are limited to the login
 * handshake.
 */
class NettstayObserveConnector(
    private val client: HttpClient,
    private val config: NettstayConnectorConfig,
    private val clock: () -> Instant = { Clock.System.now() },
) : NettstayObserveSource {
    private val json = Json { ignoreUnknownKeys = true }
    // All requests use this derived client with redirects off, so a 3xx reaches classifyFailure as
    // UNEXPECTED_STATUS instead of being followed.
    private val securedClient = client.config {
        followRedirects = false
    }

    override suspend fun collect(correlationId: String): NettstaySourceBundle {
        require(correlationId.isNotBlank()) { "Nettstay correlation id is blank" }
        // collectWithinDeadline fills this map in place, so entries written before a timeout
        // survive into the returned bundle.
        val results = mutableMapOf<NettstayEndpoint, NettstaySourceResult>()
        try {
            // The deadline covers the whole cycle, login included; execute rethrows cancellation
            // so the timeout is not turned into a per-request failure.
            withTimeout(config.cycleTimeoutMillis) {
                collectWithinDeadline(correlationId, results)
            }
        } catch (timeout: TimeoutCancellationException) {
            // Partial successes remain available; every unfinished endpoint is
            // represented explicitly.
            fillMissing(results, correlationId, NettstaySourceFailure.TIMEOUT)
        }
        // LIVE_PRODUCTION is given only when the company observation succeeded, which read also
        // ties to authoritative provenance. A configured token whose read failed gives UNKNOWN,
        // and without a token the label is SYNTHETIC.
        val evidence = when {
            results[NettstayEndpoint.COMPANY_OBSERVATION]?.succeeded == true ->
                ObserveEvidenceLabel.LIVE_PRODUCTION
            config.observationToken != null -> ObserveEvidenceLabel.UNKNOWN
            else -> ObserveEvidenceLabel.SYNTHETIC
        }
        return NettstaySourceBundle(
            results = results,
            authenticatedEvidenceLabel = evidence,
            collectedAt = clock(),
            correlationId = correlationId,
        )
    }

    private suspend fun collectWithinDeadline(
        correlationId: String,
        results: MutableMap<NettstayEndpoint, NettstaySourceResult>,
    ) {
        results[NettstayEndpoint.HEALTH] = read(
            NettstayEndpoint.HEALTH,
            correlationId,
            emptyMap(),
        )
        // When a token is configured, the credential is never used: only COMPANY_OBSERVATION is
        // read, and the method returns without adding entries for the authenticated endpoints.
        config.observationToken?.let { token ->
            results[NettstayEndpoint.COMPANY_OBSERVATION] = read(
                NettstayEndpoint.COMPANY_OBSERVATION,
                correlationId,
                mapOf(HttpHeaders.Authorization to "Bearer ${token.value}"),
            )
            return
        }
        // With neither a token nor a credential, every endpoint except HEALTH is marked
        // CREDENTIAL_NOT_CONFIGURED.
        val credential = config.credential ?: run {
            fillMissing(
                results,
                correlationId,
                NettstaySourceFailure.CREDENTIAL_NOT_CONFIGURED,
            )
            return
        }
        val session = login(credential, correlationId)
        // A login failure is copied, with its status and error code, onto every unread endpoint,
        // so none of them is requested.
        session.failure?.let { failure ->
            fillMissing(results, correlationId, failure, session.httpStatus, session.errorCode)
            return
        }
        // Sends every cookie gathered by login in one header, in map order; for example,
        // {nettstay_csrf=a, nettstay_sid=s} becomes nettstay_csrf=a; nettstay_sid=s.
        val cookieHeader = session.cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
        val authMe = read(
            NettstayEndpoint.AUTH_ME,
            correlationId,
            mapOf(HttpHeaders.Cookie to cookieHeader),
        )
        results[NettstayEndpoint.AUTH_ME] = authMe
        // Without a verified session the other authenticated endpoints are not requested; they
        // take AUTH_ME's failure, status and error code.
        if (!authMe.succeeded) {
            fillMissing(
                results,
                correlationId,
                requireNotNull(authMe.failure),
                authMe.httpStatus,
                authMe.errorCode,
            )
            return
        }
        // read has already unwrapped AUTH_ME, so this is the response's data.tenantId. A missing
        // field gives null, which never equals the expected id, because that id is non-blank
        // whenever a credential is set.
        val actualTenantId = (authMe.data as? JsonObject)?.get("tenantId")?.jsonPrimitive?.content
        if (actualTenantId != config.expectedAuthenticatedTenantId) {
            // On a mismatch the tenant payload is dropped and the server error code cleared, and
            // no further endpoint is read.
            results[NettstayEndpoint.AUTH_ME] = authMe.copy(
                data = null,
                failure = NettstaySourceFailure.TENANT_MISMATCH,
                errorCode = null,
            )
            fillMissing(
                results,
                correlationId,
                NettstaySourceFailure.TENANT_MISMATCH,
                authMe.httpStatus,
            )
            return
        }
        // Reads the 13 authenticated endpoints other than AUTH_ME one after another, each with its
        // own retries, all under the same cycle deadline.
        NettstayEndpoint.entries
            .filter { it.requiresAuthentication && it != NettstayEndpoint.AUTH_ME }
            .forEach { endpoint ->
                results[endpoint] = read(
                    endpoint,
                    correlationId,
                    mapOf(HttpHeaders.Cookie to cookieHeader),
                )
            }
    }

    // Adds only endpoints missing from results, so earlier outcomes are kept. For example, after a
    // timeout with HEALTH and AUTH_ME done, the other 14 of the 16 endpoints get TIMEOUT.
    private fun fillMissing(
        results: MutableMap<NettstayEndpoint, NettstaySourceResult>,
        correlationId: String,
        failure: NettstaySourceFailure,
        httpStatus: Int? = null,
        errorCode: String? = null,
    ) {
        NettstayEndpoint.entries.filterNot { it in results }.forEach { endpoint ->
            results[endpoint] = NettstaySourceResult(
                endpoint = endpoint,
                httpStatus = httpStatus,
                data = null,
                observedAt = null,
                receivedAt = clock(),
                correlationId = correlationId,
                failure = failure,
                errorCode = errorCode,
            )
        }
    }

    // Performs the CSRF handshake: it GETs the token and cookie, POSTs the credential with both,
    // then requires session and CSRF cookies across the two responses. Any missing piece yields
    // MALFORMED_PAYLOAD with the latest HTTP status.
    private suspend fun login(
        credential: NettstayCredential,
        correlationId: String,
    ): SessionResult {
        val csrf = execute(
            method = HttpMethod.Get,
            path = "/api/auth/csrf",
            correlationId = correlationId,
            headers = emptyMap(),
        )
        csrf.failure?.let {
            return SessionResult(failure = it, httpStatus = csrf.status)
        }
        // The token sits at data.csrf in the handshake body, and a blank value counts as missing.
        val token = ((csrf.data as? JsonObject)?.get("data") as? JsonObject)
            ?.get("csrf")
            ?.jsonPrimitive
            ?.content
            ?.takeIf(String::isNotBlank)
            ?: return SessionResult(
                failure = NettstaySourceFailure.MALFORMED_PAYLOAD,
                httpStatus = csrf.status,
            )
        // The CSRF cookie from the same response must also be present, because the POST sends it
        // back alongside the header.
        val csrfCookie = csrf.cookies[CSRF_COOKIE]
            ?: return SessionResult(
                failure = NettstaySourceFailure.MALFORMED_PAYLOAD,
                httpStatus = csrf.status,
            )
        val login = execute(
            method = HttpMethod.Post,
            path = "/api/auth/login",
            correlationId = correlationId,
            headers = mapOf(
                HttpHeaders.Cookie to "$CSRF_COOKIE=$csrfCookie",
                CSRF_HEADER to token,
            ),
            body = LoginRequest(credential.email, credential.password),
        )
        login.failure?.let {
            return SessionResult(
                failure = it,
                httpStatus = login.status,
                errorCode = login.errorCode,
            )
        }
        // Later keys win, so a CSRF cookie that the login response sets replaces the one from the
        // handshake.
        val cookies = csrf.cookies + login.cookies
        return if (!cookies[SESSION_COOKIE].isNullOrBlank() && !cookies[CSRF_COOKIE].isNullOrBlank()) {
            SessionResult(cookies = cookies, httpStatus = login.status)
        } else {
            SessionResult(
                failure = NettstaySourceFailure.MALFORMED_PAYLOAD,
                httpStatus = login.status,
            )
        }
    }

    // Issues a GET with retries, then selects the payload and derives the failure. With
    // safeReadRetries 1, a retryable first attempt leads to a second, and the loop then stops
    // because 2 <= 1 is false, so attempts never exceeds retries plus one.
    private suspend fun read(
        endpoint: NettstayEndpoint,
        correlationId: String,
        headers: Map<String, String>,
    ): NettstaySourceResult {
        var terminal: RawResult
        var attempts = 0
        do {
            attempts += 1
            terminal = execute(HttpMethod.Get, endpoint.path, correlationId, headers)
        } while (terminal.retryable && attempts <= config.safeReadRetries)
        // HEALTH and COMPANY_OBSERVATION keep the whole body; every other endpoint keeps only its
        // top-level data field, so an envelope without that field counts as malformed.
        val payload = if (endpoint in rawEndpointPayloads) terminal.data else
            (terminal.data as? JsonObject)?.get("data")
        // observedAt is taken even from a failed response's payload, while data is cleared below.
        val observedAt = extractObservedAt(payload)
        val malformedCompanyObservation = endpoint == NettstayEndpoint.COMPANY_OBSERVATION &&
            payload != null &&
            !hasAuthoritativeCompanyProvenance(payload)
        // A company observation without authoritative provenance is dropped in the same way as a
        // missing payload.
        val absent = terminal.failure != null || payload == null || malformedCompanyObservation
        return NettstaySourceResult(
            endpoint = endpoint,
            httpStatus = terminal.status,
            data = if (absent) null else payload,
            observedAt = observedAt,
            receivedAt = clock(),
            correlationId = correlationId,
            failure = when {
                terminal.failure != null -> terminal.failure
                payload == null || malformedCompanyObservation ->
                    NettstaySourceFailure.MALFORMED_PAYLOAD
                else -> null
            },
            errorCode = terminal.errorCode,
            attempts = attempts,
        )
    }

    // This is the single gateway for HTTP calls. Before any request is made, the requires throw
    // IllegalArgumentException for protocol-relative or absolute paths, for paths outside the
    // endpoint list and the two login paths, and for any POST other than login.
    private suspend fun execute(
        method: HttpMethod,
        path: String,
        correlationId: String,
        headers: Map<String, String>,
        body: LoginRequest? = null,
    ): RawResult {
        require(path.startsWith("/") && !path.startsWith("//")) { "Nettstay path must be relative" }
        require(path == "/api/auth/csrf" || path == "/api/auth/login" || NettstayEndpoint.entries.any { it.path == path }) {
            "Nettstay path is not allowlisted"
        }
        require(method == HttpMethod.Get || (method == HttpMethod.Post && path == "/api/auth/login")) {
            "Nettstay Observe connector permits GET and the login handshake only"
        }
        return try {
            val result = when (method) {
                // Reads use requestTimeoutMillis and the login POST uses
                // authenticationTimeoutMillis, which the config keeps at least as long.
                HttpMethod.Get -> securedClient.prepareGet(config.baseUrl + path) {
                    timeout { requestTimeoutMillis = config.requestTimeoutMillis }
                    header(CORRELATION_HEADER, correlationId)
                    headers.forEach { (name, value) -> header(name, value) }
                }.execute { response -> decodeResponse(response) }
                HttpMethod.Post -> securedClient.preparePost(config.baseUrl + path) {
                    timeout { requestTimeoutMillis = config.authenticationTimeoutMillis }
                    header(CORRELATION_HEADER, correlationId)
                    headers.forEach { (name, value) -> header(name, value) }
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(LoginRequest.serializer(), requireNotNull(body)))
                }.execute { response -> decodeResponse(response) }
                else -> error("unsupported method")
            }
            result
        } catch (cancelled: CancellationException) {
            // Cancellation, including the cycle deadline from collect, propagates instead of
            // becoming a failure result.
            throw cancelled
        } catch (timeout: HttpRequestTimeoutException) {
            // Only GET failures are marked retryable; login calls the POST directly, so it is
            // never retried.
            RawResult(
                failure = NettstaySourceFailure.TIMEOUT,
                retryable = method == HttpMethod.Get,
            )
        } catch (io: IOException) {
            RawResult(
                failure = NettstaySourceFailure.NETWORK_ERROR,
                retryable = method == HttpMethod.Get,
            )
        }
    }

    private suspend fun decodeResponse(response: HttpResponse): RawResult {
        val status = response.status.value
        val cookies = parseCookies(response.headers.getAll(HttpHeaders.SetCookie).orEmpty())
        val declaredLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        // A declared Content-Length over the cap is refused without reading the body, while the
        // cookies are still returned.
        if (declaredLength != null && declaredLength > config.maxResponseBytes) {
            return RawResult(
                status = status,
                failure = NettstaySourceFailure.RESPONSE_TOO_LARGE,
                cookies = cookies,
            )
        }
        // Reading at most one byte past the cap detects an oversized body without buffering all of
        // it. With the default 524288-byte cap, reading 524289 bytes means RESPONSE_TOO_LARGE.
        val packet = response.bodyAsChannel().readRemaining(config.maxResponseBytes + 1L)
        val bytes = packet.readBytes()
        if (bytes.size > config.maxResponseBytes) {
            return RawResult(
                status = status,
                failure = NettstaySourceFailure.RESPONSE_TOO_LARGE,
                cookies = cookies,
            )
        }
        // Invalid JSON becomes null instead of throwing; classifyFailure then reports
        // MALFORMED_PAYLOAD for a 2xx and the status-based failure otherwise.
        val parsed = runCatching { json.parseToJsonElement(bytes.decodeToString()) }.getOrNull()
        val failure = classifyFailure(status, parsed)
        // Only 429 and 5xx are retryable; 401, 403, other non-2xx statuses and successes are not.
        return RawResult(
            status = status,
            data = parsed,
            failure = failure,
            errorCode = safeErrorCode(parsed),
            cookies = cookies,
            retryable = status == 429 || status >= 500,
        )
    }

    // Status is checked before the body, so a 404 with a valid JSON error body is
    // UNEXPECTED_STATUS, and only a 2xx can be MALFORMED_PAYLOAD.
    private fun classifyFailure(status: Int, payload: JsonElement?): NettstaySourceFailure? =
        when {
            status == 401 -> NettstaySourceFailure.UNAUTHENTICATED
            status == 403 -> NettstaySourceFailure.FORBIDDEN
            status == 429 -> NettstaySourceFailure.RATE_LIMITED
            status >= 500 -> NettstaySourceFailure.SERVER_ERROR
            status !in 200..299 -> NettstaySourceFailure.UNEXPECTED_STATUS
            payload == null -> NettstaySourceFailure.MALFORMED_PAYLOAD
            else -> null
        }

    // Reads error.errorCode capped at 80 characters; runCatching turns a non-object payload or a
    // non-primitive code into null.
    private fun safeErrorCode(payload: JsonElement?): String? =
        runCatching {
            payload?.jsonObject?.get("error")?.jsonObject?.get("errorCode")
                ?.jsonPrimitive?.content?.take(80)
        }.getOrNull()

    // Returns the first of time, observedAt, generatedAt and asOf that is present. An unparseable
    // value stops the search and yields null instead of falling through to the next key.
    private fun extractObservedAt(data: JsonElement?): Instant? =
        runCatching {
            val obj = data as? JsonObject ?: return@runCatching null
            listOf("time", "observedAt", "generatedAt", "asOf").firstNotNullOfOrNull { key ->
                obj[key]?.jsonPrimitive?.content?.let(Instant::parse)
            }
        }.getOrNull()

    // Requires schema version, source system and scope to match the constants, evidenceClass
    // LIVE_PRODUCTION, synthetic data excluded, zero unclassified population and valid envelopes
    // for all metrics. Checks compare primitive content, so true and "true" both match, and an
    // empty metrics object passes. Any failed cast gives false.
    private fun hasAuthoritativeCompanyProvenance(data: JsonElement): Boolean =
        runCatching {
            val obj = data as JsonObject
            fun text(name: String) = obj[name]?.jsonPrimitive?.content
            val metrics = obj["metrics"] as? JsonObject ?: return@runCatching false
            text("schemaVersion") == AUTHORITATIVE_SCHEMA_VERSION &&
                text("sourceSystem") == AUTHORITATIVE_SOURCE_SYSTEM &&
                text("scope") == AUTHORITATIVE_SCOPE &&
                text("evidenceClass") == "LIVE_PRODUCTION" &&
                text("syntheticExcluded") == "true" &&
                obj["population"]?.jsonObject?.get("unclassified")?.jsonObject
                    ?.get("value")?.jsonPrimitive?.content == "0" &&
                metrics.values.all(::hasValidMetricEnvelope)
        }.getOrDefault(false)

    // A PROVEN metric must be LIVE_PRODUCTION with a non-null primitive value, and an UNKNOWN
    // metric must be UNKNOWN with no value or a null one. Both need a listed freshness and
    // confidence, a non-blank source, a parseable observedAt, and a reason that is absent or a
    // JSON string. For example, status UNKNOWN with value 12 fails.
    private fun hasValidMetricEnvelope(element: JsonElement): Boolean =
        runCatching {
            val metric = element as JsonObject
            fun text(name: String) = metric[name]?.jsonPrimitive?.content
            val status = text("status")
            val evidenceClass = text("evidenceClass")
            val freshness = text("freshness")
            val confidence = text("confidence")
            val source = text("source")
            val observedAt = metric["observedAt"]?.jsonPrimitive?.content
                ?.let(Instant::parse)
            val value = metric["value"]
            val reason = metric["reason"]
            val expectedEvidenceClass = if (status == "PROVEN") {
                "LIVE_PRODUCTION"
            } else {
                "UNKNOWN"
            }
            status in setOf("PROVEN", "UNKNOWN") &&
                evidenceClass == expectedEvidenceClass &&
                freshness in setOf("CURRENT", "STALE", "UNKNOWN") &&
                confidence in setOf("HIGH", "MEDIUM", "LOW") &&
                !source.isNullOrBlank() &&
                observedAt != null &&
                (status != "PROVEN" || value is JsonPrimitive && value !is JsonNull) &&
                (status != "UNKNOWN" || value == null || value is JsonNull) &&
                (reason == null || reason is JsonPrimitive && reason.isString)
        }.getOrDefault(false)

    // Keeps the name=value before the first ';' of each Set-Cookie header. Entries without '=' or
    // with an empty name are skipped, a value may itself contain '=', and a later duplicate name
    // wins. For example, nettstay_sid=abc=; Path=/ maps nettstay_sid to abc=.
    private fun parseCookies(headers: List<String>): Map<String, String> {
        val cookies = mutableMapOf<String, String>()
        headers.forEach { header ->
            val pair = header.substringBefore(';')
            val separator = pair.indexOf('=')
            if (separator > 0) {
                cookies[pair.substring(0, separator).trim()] =
                    pair.substring(separator + 1).trim()
            }
        }
        return cookies
    }

    @Serializable
    private data class LoginRequest(val email: String, val password: String)

    // Outcome of one HTTP call, before read selects the endpoint payload.
    private data class RawResult(
        val status: Int? = null,
        val data: JsonElement? = null,
        val failure: NettstaySourceFailure? = null,
        val errorCode: String? = null,
        val cookies: Map<String, String> = emptyMap(),
        val retryable: Boolean = false,
    )

    private data class SessionResult(
        val cookies: Map<String, String> = emptyMap(),
        val failure: NettstaySourceFailure? = null,
        val httpStatus: Int? = null,
        val errorCode: String? = null,
    )

    private companion object {
        const val CSRF_COOKIE = "nettstay_csrf"
        const val SESSION_COOKIE = "nettstay_sid"
        const val CSRF_HEADER = "x-csrf-token"
        const val CORRELATION_HEADER = "x-correlation-id"
        const val AUTHORITATIVE_SOURCE_SYSTEM = "nettstay-production"
        const val AUTHORITATIVE_SCHEMA_VERSION = "1"
        const val AUTHORITATIVE_SCOPE = "company"
        /**
         * Endpoints whose whole response body is the payload rather than a data envelope.
         */
        val rawEndpointPayloads = setOf(
            NettstayEndpoint.HEALTH,
            NettstayEndpoint.COMPANY_OBSERVATION,
        )
    }
}
