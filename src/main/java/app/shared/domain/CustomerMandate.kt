package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What a customer lets one executive instance do; anything not granted is refused. */
@Serializable
data class CustomerMandate(
    val mandateId: String,
    val tenantId: String,
    val executiveInstanceId: String,
    val canRead: List<String> = emptyList(),
    val canAnalyse: List<String> = emptyList(),
    val canRecommend: List<String> = emptyList(),
    val canPrepare: List<String> = emptyList(),
    val canRequestApproval: List<String> = emptyList(),
    val canWriteColterRecords: List<String> = emptyList(),
    val canExecute: List<String> = emptyList(),
    val approvalRequired: List<String> = emptyList(),
    val prohibited: List<String> = emptyList(),
    val budgetLimit: String? = null,
    val valueLimit: String? = null,
    val dataScope: List<String> = emptyList(),
    val integrationScope: List<String> = emptyList(),
    val approvedAt: Instant? = null,
    val expiryDate: Instant? = null,
    val escalationPath: String,
    val reviewDate: Instant? = null,
    val version: Int = 1,
    val traceId: String,
)
