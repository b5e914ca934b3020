/*
 * Outcome of a capability invocation: ok flag, operation id, status and correlation id. A result
 * page, error and message, evidence id, retry delay in milliseconds and approval id are optional
 * and default to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class InvokeCapabilityResponse(
    val ok: Boolean,
    val operationId: String,
    val status: OperationStatusDto,
    val result: ResultPageDto? = null,
    val error: CapabilityErrorDto? = null,
    val errorMessage: String? = null,
    val evidenceId: String? = null,
    val correlationId: String,
    val retryAfterMillis: Long? = null,
    val approvalId: String? = null,
)
