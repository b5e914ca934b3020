/*
 * Gives the connectors one request path and one set of result builders. send adds the shared
 * headers and turns a timed-out or too-late call into null. Callers then pick timeout, mapError,
 * malformed or ok, and isWrite decides whether a lost or 5xx answer is a failure or
 * OUTCOME_UNKNOWN. Paging goes through providerCursor on input and bindCursor on output, both
 * scoped by tenant, connection and capability.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Transport, paging and result helpers shared by the Slack, Google Drive, Stripe and Xero connectors.
 * A timed-out read is a plain timeout; a timed-out or 5xx write is OUTCOME_UNKNOWN, never a blind failure.
 */
internal class ProviderCallSupport(private val provider: String, private val trustedBaseKey: String) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Null means the call timed out (or the deadline had passed, in which case nothing was sent). */
    suspend fun send(
        context: ConnectorExecutionContext,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: String? = null,
        contentType: String? = null,
    ): SafeHttpResponse? {
        // The deadline is checked before any request, so an expired deadline looks to callers like
        // a timeout.
        if (Clock.System.now() > context.deadline) return null
        val all = buildMap {
            putAll(headers)
            // This is put after putAll, so a caller's header with this name is overwritten.
            put("x-colter-trusted-base", trustedBaseKey)
            putIfAbsent("Accept", "application/json")
            // Content-Type is set only when both a body and a type are given, and it then replaces
            // any caller value under that exact key.
            if (body != null && contentType != null) put("Content-Type", contentType)
        }
        val response = context.http.execute(SafeHttpRequest(method = method, relativePath = path, headers = all, body = body))
        // Only timeouts become null; every other response, successful or not, goes back to the
        // caller to check.
        return if (response.timedOut) null else response
    }

    /**
     * Example: a 503 on a write returns OUTCOME_UNKNOWN; on a read it returns PROVIDER_UNAVAILABLE
     * with "(HTTP 503)". Statuses not listed, such as 501, give INTERNAL_ERROR.
     */
    fun mapError(response: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult = when (response.status) {
        400, 422 -> fail(CapabilityError.INVALID_INPUT, "$provider rejected the request")
        401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "$provider credential rejected")
        403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "$provider denied permission for this operation")
        404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "$provider resource not found")
        409 -> fail(CapabilityError.PROVIDER_CONFLICT, "$provider reports a conflict")
        429 -> rateLimited(retryAfterMillis(response))
        500, 502, 503, 504 -> if (isWrite) unknownOutcome() else fail(CapabilityError.PROVIDER_UNAVAILABLE, "$provider unavailable (HTTP ${response.status})")
        else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected $provider status ${response.status}")
    }

    /** Retry-After in whole seconds; absent or an HTTP date gives null. */
    fun retryAfterMillis(response: SafeHttpResponse): Long? =
        response.headers.entries.firstOrNull { it.key.equals("retry-after", ignoreCase = true) }?.value?.trim()?.toLongOrNull()?.times(1_000)

    /**
     * With no usable Retry-After the wait defaults to 30,000 ms; a header value of "120" gives
     * 120,000 ms.
     */
    fun rateLimited(retryAfterMillis: Long?): ConnectorOperationResult = ConnectorOperationResult(
        status = OperationStatus.FAILED,
        error = CapabilityError.PROVIDER_RATE_LIMITED,
        errorMessage = "$provider rate limit",
        retryAfterMillis = retryAfterMillis ?: DEFAULT_RETRY_AFTER_MILLIS,
    )

    fun timeout(isWrite: Boolean): ConnectorOperationResult =
        if (isWrite) unknownOutcome() else fail(CapabilityError.PROVIDER_TIMEOUT, "$provider request timed out")

    fun unknownOutcome(): ConnectorOperationResult = ConnectorOperationResult(
        status = OperationStatus.OUTCOME_UNKNOWN,
        error = CapabilityError.OUTCOME_UNKNOWN,
        errorMessage = "$provider write did not complete; outcome unknown",
    )

    fun malformed(): ConnectorOperationResult = fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "$provider returned a malformed response")

    fun invalid(message: String): ConnectorOperationResult = fail(CapabilityError.INVALID_INPUT, message)

    fun unsupported(capabilityKey: String): ConnectorOperationResult =
        fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability $capabilityKey")

    fun fail(error: CapabilityError, message: String): ConnectorOperationResult =
        ConnectorOperationResult(status = OperationStatus.FAILED, error = error, errorMessage = message)

    /** Usage is recorded on success only: one OPERATION per call. */
    fun ok(context: ConnectorExecutionContext, items: List<Map<String, String>>, nextCursor: String?): ConnectorOperationResult {
        // Usage is recorded before the result is built; results from fail or unknownOutcome record
        // nothing.
        context.usage.record("OPERATION", 1L)
        return ConnectorOperationResult(
            status = OperationStatus.SUCCEEDED,
            data = ResultPage(items = items, nextCursor = nextCursor, hasMore = nextCursor != null),
            usageUnits = 1L,
            usageUnitType = "OPERATION",
        )
    }

    /** Absent or blank cursor: first page (""), a foreign or undecodable cursor: null. */
    fun providerCursor(context: ConnectorExecutionContext, input: Map<String, String>): String? {
        val raw = input["cursor"]?.takeIf { it.isNotBlank() } ?: return ""
        return PaginationCursor.decode(raw, context.tenantId, context.connectionId, context.capabilityKey)
    }

    fun bindCursor(context: ConnectorExecutionContext, providerCursor: String?): String? =
        providerCursor?.takeIf { it.isNotBlank() }?.let {
            PaginationCursor.encode(context.tenantId, context.connectionId, context.capabilityKey, it)
        }

    fun invalidCursor(): ConnectorOperationResult = invalid("invalid or foreign pagination cursor")

    /** Missing or unparsable gives the default; the result stays within 1..max. */
    fun limit(input: Map<String, String>, default: Int, max: Int): Int = (input["limit"]?.toIntOrNull() ?: default).coerceIn(1, max)

    /**
     * A syntax error and a root that is not an object both give null.
     */
    fun parseObject(body: String): JsonObject? = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    /**
     * The return inside map leaves objects itself: a single non-object element, e.g. [{},3], makes
     * the whole result null, and so does a value that is not an array.
     */
    fun objects(array: Any?): List<JsonObject>? = (array as? JsonArray)?.map { it as? JsonObject ?: return null }

    /** Missing keys, JSON null and non-primitive values read as "". Numbers keep their literal text. */
    fun str(obj: JsonObject?, key: String): String = (obj?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    /**
     * Null when the key is missing or holds anything but an object.
     */
    fun obj(obj: JsonObject?, key: String): JsonObject? = obj?.get(key) as? JsonObject

    /**
     * Form-style encoding: a space becomes "+" and "/" becomes "%2F".
     */
    fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    /**
     * Builds a form body; e.g. {a=1, b=x y} gives a=1&b=x+y, in the map's order.
     */
    fun form(fields: Map<String, String>): String = fields.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    /**
     * Gives a quoted, escaped JSON string literal; e.g. a"b becomes "a\"b".
     */
    fun jsonString(value: String): String = JsonPrimitive(value).toString()

    companion object {
        const val DEFAULT_RETRY_AFTER_MILLIS: Long = 30_000L
    }
}
