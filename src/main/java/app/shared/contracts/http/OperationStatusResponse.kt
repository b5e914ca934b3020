/*
 * Current state of one capability operation: tenant, module, connection, capability, optional
 * operation key and status. It carries a nullable error, message, approval id and evidence id,
 * plus the correlation id and creation and update instants.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class OperationStatusResponse(
    val operationId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String?,
    val status: OperationStatusDto,
    val error: CapabilityErrorDto?,
    val errorMessage: String?,
    val approvalId: String?,
    val correlationId: String,
    val evidenceId: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
)
