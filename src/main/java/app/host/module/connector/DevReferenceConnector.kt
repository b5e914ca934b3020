/*
 * Runs one demo-record operation for the connector host. `execute` first resolves the connection
 * credential. It then picks a provider scenario from the input or the operation, records that
 * scenario as evidence, and sends one request through the injected HTTP client. `mapResponse`
 * turns the reply into a `ConnectorOperationResult`: it checks timeouts first, maps 2xx to a
 * parsed page with usage and entity references, and maps known error codes to matching
 * `CapabilityError` values. Writes use POST with an encoded body, and every other operation key
 * uses GET without one.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage

/**
 * Executes the demo CRM capabilities, by default through a synthetic safe HTTP client
 * backed by [DevReferenceProvider], and maps provider responses to operation results.
 */
class DevReferenceConnector(
    private val http: SafeHttpClient = SyntheticSafeHttpClient { req -> DevReferenceProvider.respond(req) },
) : ModuleConnector {
    override val moduleKey: String = DevReferenceConnectorDefaults.MODULE_KEY

    override suspend fun execute(
        context: ConnectorExecutionContext,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // A missing credential ends the call before any scenario, evidence or request is produced,
        // and it is reported as expired auth rather than as an unavailable provider.
        val cred = context.credential.resolve()
            ?: return ConnectorOperationResult(
                status = OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_AUTH_EXPIRED,
                errorMessage = "credential unavailable for connection",
            )
        val scenario = resolveScenario(context.operationKey, input)
        // Evidence is recorded before the request is sent, so it exists even when the call later
        // throws or times out.
        context.evidence.recordSummary("${moduleKey} ${context.operationKey} scenario=$scenario")
        // Host-owned request construction for the trusted connector.
        val method = if (context.operationKey == DevReferenceConnectorDefaults.WRITE_OPERATION) "POST" else "GET"
        val req = SafeHttpRequest(
            method = method,
            relativePath = "/api/records",
            headers = safeHeaders(cred, context) + mapOf(
                "x-colter-trusted-base" to moduleKey,
                "x-colter-scenario" to scenario.name,
            ),
            body = if (method == "POST") encodeBody(input) else null,
            timeoutMillis = 5_000L,
        )
        // Any throwable from the client becomes `PROVIDER_UNAVAILABLE` with its message appended,
        // and `mapResponse` is skipped.
        val response: SafeHttpResponse = try {
            http.execute(req)
        } catch (t: Throwable) {
            return ConnectorOperationResult(
                status = OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_UNAVAILABLE,
                errorMessage = "connector HTTP failure: ${t.message}",
            )
        }
        return mapResponse(response, context, scenario)
    }

    private fun safeHeaders(cred: CloudCredential, ctx: ConnectorExecutionContext): Map<String, String> {
        // The first non-null of access token, API key and bearer token is sent, and the fixed
        // fallback keeps the header present when all three are null.
        val token = cred.accessToken ?: cred.apiKey ?: cred.bearerToken ?: "demo-token"
        return mapOf("Authorization" to "Bearer $token", "X-Correlation-Id" to ctx.correlationId)
    }

    // Builds a flat object of string pairs, so `{a=1, b=x}` gives `{"a":"1","b":"x"}`; keys and
    // values are inserted as they are, and an empty map gives `{}`.
    private fun encodeBody(input: Map<String, String>): String =
        input.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) -> "\"$k\":\"$v\"" }

    private fun mapResponse(
        response: SafeHttpResponse,
        ctx: ConnectorExecutionContext,
        scenario: DevProviderScenario,
    ): ConnectorOperationResult {
        // A timeout, whether reported by the client or forced by the `TIMEOUT` scenario, takes
        // precedence over any status code. For a write the result is `OUTCOME_UNKNOWN`, since the
        // provider may already have applied it, while a read simply fails.
        if (response.timedOut || scenario == DevProviderScenario.TIMEOUT) {
            return ConnectorOperationResult(
                status = if (ctx.operationKey == DevReferenceConnectorDefaults.WRITE_OPERATION)
                    OperationStatus.OUTCOME_UNKNOWN else OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_TIMEOUT,
                errorMessage = "provider timed out",
            )
        }
        return when (response.status) {
            in 200..299 -> {
                val page = DevReferenceProvider.parsePage(response.body, scenario)
                // Usage equals the item count, so an empty page records zero; three items record 3
                // and three entity references ending in -0, -1 and -2.
                ctx.usage.record("OPERATION", quantity = page.items.size.toLong())
                page.items.forEachIndexed { i, _ ->
                    ctx.evidence.recordProviderEntityRef("demo-record-${ctx.correlationId.take(8)}-$i")
                }
                ConnectorOperationResult(status = OperationStatus.SUCCEEDED, data = page, usageUnitType = "RECORD_READ", usageUnits = page.items.size.toLong())
            }
            400 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.INVALID_INPUT, errorMessage = "provider rejected input")
            401 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_AUTH_EXPIRED, errorMessage = "provider credential expired")
            403 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_FORBIDDEN, errorMessage = "provider forbids this operation")
            404 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_NOT_FOUND, errorMessage = "provider resource not found")
            409 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_CONFLICT, errorMessage = "provider conflict")
            // Only rate limiting carries a retry hint, a fixed five seconds.
            429 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_RATE_LIMITED, errorMessage = "provider rate limited", retryAfterMillis = 5_000L)
            // Only 500 maps to unavailable; other codes such as 502 or 503, and any unlisted 4xx,
            // fall through to `INTERNAL_ERROR`.
            500 -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.PROVIDER_UNAVAILABLE, errorMessage = "provider server error")
            else -> ConnectorOperationResult(status = OperationStatus.FAILED, error = CapabilityError.INTERNAL_ERROR, errorMessage = "unexpected provider status ${response.status}")
        }
    }

    private fun resolveScenario(operationKey: String, input: Map<String, String>): DevProviderScenario {
        val raw = input["scenario"] ?: return defaultScenario(operationKey)
        // An unknown or differently cased name makes `valueOf` throw, which falls back to the
        // default, so `scenario=timeout` on a read yields `READ_OK`.
        return runCatching { DevProviderScenario.valueOf(raw) }.getOrDefault(defaultScenario(operationKey))
    }

    // Only the write operation key selects `WRITE_OK`; any other key, including unknown ones, gets
    // `READ_OK`.
    private fun defaultScenario(operationKey: String): DevProviderScenario =
        if (operationKey == DevReferenceConnectorDefaults.WRITE_OPERATION) DevProviderScenario.WRITE_OK
        else DevProviderScenario.READ_OK
}
