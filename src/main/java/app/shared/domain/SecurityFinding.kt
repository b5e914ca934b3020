package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A secret or injection indicator found during discovery; the value itself is never kept. */
@Serializable
data class SecurityFinding(
    val findingId: String,
    val findingType: SecurityFindingType,
    val location: String,
    val severity: ConflictSeverity,
    val affectedCapability: String?,
    val remediation: String,
    val evidence: String,
    val detectedDate: Instant,
    val discoveryRunId: String,
)
