/*
 * Holds an immutable record of one capability operation on a tenant's module connection: its
 * caller, status, optional error, approval and evidence links, and timestamps.
 */
package app.host.persistence

import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.OperationStatusDto
import kotlinx.datetime.Instant

/**
 * Only inputJson has a default value (null), so a constructor call may leave it out; every other
 * field must be given.
 */
data class ModuleOperationRow(
    val operationId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String?,
    val callerId: String,
    val callerType: String,
    val status: OperationStatusDto,
    val error: CapabilityErrorDto?,
    val errorMessage: String?,
    val idempotencyKey: String,
    val correlationId: String,
    val approvalId: String?,
    val evidenceId: String?,
    val retryAfterMillis: Long?,
    val resultSummary: String?,
    val inputJson: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
