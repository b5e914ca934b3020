package app.host.module

import app.host.persistence.ModuleOperationRow
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.OperationStatusDto
import app.shared.contracts.http.ResultItemDto
import app.shared.contracts.http.ResultPageDto
import app.shared.domain.CapabilityError
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage

/**
 * nextCursor and hasMore are copied as is; each item is wrapped in a ResultItemDto.
 */
private fun ResultPage.toDto(): ResultPageDto =
    ResultPageDto(
        items      = items.map { ResultItemDto(it) },
        nextCursor = nextCursor,
        hasMore    = hasMore,
    )

/**
 * The exhaustive when makes adding a domain status a compile error until its DTO mapping is added
 * here.
 */
private fun OperationStatus.toDto(): OperationStatusDto = when (this) {
    OperationStatus.PENDING           -> OperationStatusDto.PENDING
    OperationStatus.GATE_DENIED       -> OperationStatusDto.GATE_DENIED
    OperationStatus.WAITING_APPROVAL  -> OperationStatusDto.WAITING_APPROVAL
    OperationStatus.APPROVAL_REJECTED -> OperationStatusDto.APPROVAL_REJECTED
    OperationStatus.EXECUTING         -> OperationStatusDto.EXECUTING
    OperationStatus.SUCCEEDED         -> OperationStatusDto.SUCCEEDED
    OperationStatus.FAILED            -> OperationStatusDto.FAILED
    OperationStatus.CANCELLED         -> OperationStatusDto.CANCELLED
    OperationStatus.OUTCOME_UNKNOWN   -> OperationStatusDto.OUTCOME_UNKNOWN
}

/**
 * Maps one to one by name; a new domain error fails to compile until mapped here.
 */
private fun CapabilityError.toDto(): CapabilityErrorDto = when (this) {
    CapabilityError.ENTITLEMENT_DENIED          -> CapabilityErrorDto.ENTITLEMENT_DENIED
    CapabilityError.ASSIGNMENT_DENIED           -> CapabilityErrorDto.ASSIGNMENT_DENIED
    CapabilityError.CONNECTION_NOT_READY        -> CapabilityErrorDto.CONNECTION_NOT_READY
    CapabilityError.AUTHORITY_DENIED            -> CapabilityErrorDto.AUTHORITY_DENIED
    CapabilityError.APPROVAL_REQUIRED           -> CapabilityErrorDto.APPROVAL_REQUIRED
    CapabilityError.APPROVAL_REJECTED           -> CapabilityErrorDto.APPROVAL_REJECTED
    CapabilityError.APPROVAL_EXPIRED            -> CapabilityErrorDto.APPROVAL_EXPIRED
    CapabilityError.INVALID_INPUT               -> CapabilityErrorDto.INVALID_INPUT
    CapabilityError.PROVIDER_AUTH_EXPIRED       -> CapabilityErrorDto.PROVIDER_AUTH_EXPIRED
    CapabilityError.PROVIDER_FORBIDDEN          -> CapabilityErrorDto.PROVIDER_FORBIDDEN
    CapabilityError.PROVIDER_NOT_FOUND          -> CapabilityErrorDto.PROVIDER_NOT_FOUND
    CapabilityError.PROVIDER_CONFLICT           -> CapabilityErrorDto.PROVIDER_CONFLICT
    CapabilityError.PROVIDER_RATE_LIMITED       -> CapabilityErrorDto.PROVIDER_RATE_LIMITED
    CapabilityError.PROVIDER_UNAVAILABLE        -> CapabilityErrorDto.PROVIDER_UNAVAILABLE
    CapabilityError.PROVIDER_TIMEOUT            -> CapabilityErrorDto.PROVIDER_TIMEOUT
    CapabilityError.PROVIDER_RESPONSE_INVALID   -> CapabilityErrorDto.PROVIDER_RESPONSE_INVALID
    CapabilityError.PROVIDER_RESPONSE_TOO_LARGE -> CapabilityErrorDto.PROVIDER_RESPONSE_TOO_LARGE
    CapabilityError.OUTCOME_UNKNOWN             -> CapabilityErrorDto.OUTCOME_UNKNOWN
    CapabilityError.CONNECTOR_NOT_FOUND         -> CapabilityErrorDto.CONNECTOR_NOT_FOUND
    CapabilityError.MODULE_NOT_FOUND            -> CapabilityErrorDto.MODULE_NOT_FOUND
    CapabilityError.CAPABILITY_NOT_FOUND        -> CapabilityErrorDto.CAPABILITY_NOT_FOUND
    CapabilityError.CLOUD_AUTHORITY_UNAVAILABLE -> CapabilityErrorDto.CLOUD_AUTHORITY_UNAVAILABLE
    CapabilityError.INTERNAL_ERROR              -> CapabilityErrorDto.INTERNAL_ERROR
}

/** Convert a ConnectionExecutionModeDto to the domain ConnectionExecutionMode. */
internal fun ConnectionExecutionModeDto.toDomain(): ConnectionExecutionMode = when (this) {
    ConnectionExecutionModeDto.CLOUD_MANAGED -> ConnectionExecutionMode.CLOUD_MANAGED
    ConnectionExecutionModeDto.LOCAL_MANAGED -> ConnectionExecutionMode.LOCAL_MANAGED
    ConnectionExecutionModeDto.HYBRID        -> ConnectionExecutionMode.HYBRID
}

internal fun ModuleOperationRow.toReq(): InvokeCapabilityRequest = InvokeCapabilityRequest(
    tenantId       = tenantId,
    moduleId       = moduleId,
    connectionId   = connectionId,
    capabilityKey  = capabilityKey,
    callerType     = CallerTypeDto.valueOf(callerType),
    callerId       = callerId,
    input          = deserialiseInput(inputJson),
    idempotencyKey = idempotencyKey,
    correlationId  = correlationId,
)

/**
 * Store input as a flat JSON object string; returns null for empty input.
 * Keys and values are JSON-escaped on write; deserialiseInput reverses this format.
 */
internal fun serialiseInput(input: Map<String, String>): String? {
    // Empty input is stored as null, and deserialiseInput maps null or blank back to an empty map,
    // so the round trip holds.
    if (input.isEmpty()) return null
    // Output looks like {"a":"1","b":"x\"y"}; only string values are written, so every stored
    // value is a string.
    return input.entries.joinToString(",", "{", "}") { (k, v) ->
        "\"${k.escapeJson()}\":\"${v.escapeJson()}\""
    }
}

/** Parse the flat JSON object stored by [serialiseInput]. */
private fun deserialiseInput(json: String?): Map<String, String> {
    if (json.isNullOrBlank()) return emptyMap()
    val result = LinkedHashMap<String, String>()
    // Matches each "key":"value" pair of string literals, allowing backslash escapes inside
    // quotes; anything not in this shape is silently skipped.
    val pair   = Regex(""""((?:[^"\\]|\\.)*)"\s*:\s*"((?:[^"\\]|\\.)*)"""")
    // A repeated key keeps the last value, while insertion order follows first appearance in the
    // text.
    pair.findAll(json).forEach { m ->
        result[m.groupValues[1].unescapeJson()] = m.groupValues[2].unescapeJson()
    }
    return result
}

private fun String.escapeJson(): String = buildString {
    // Escapes only quote, backslash, newline, carriage return and tab; other control characters
    // pass through unchanged.
    for (c in this@escapeJson) when (c) {
        '"'  -> append("\\\"")
        '\\' -> append("\\\\")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> append(c)
    }
}

private fun String.unescapeJson(): String = buildString {
    var i = 0
    while (i < this@unescapeJson.length) {
        if (this@unescapeJson[i] == '\\' && i + 1 < this@unescapeJson.length) {
            when (this@unescapeJson[i + 1]) {
                '"'  -> { append('"');  i += 2; continue }
                '\\' -> { append('\\'); i += 2; continue }
                'n'  -> { append('\n'); i += 2; continue }
                'r'  -> { append('\r'); i += 2; continue }
                't'  -> { append('\t'); i += 2; continue }
            }
        }
        append(this@unescapeJson[i])
        i++
    }
}
