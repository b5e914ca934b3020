package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An authoritative dataset version, valid from [asOf] up to [validUntil]. */
@Serializable
data class RichDataSnapshotDto(
    val id: String,
    val version: String,
    val tenantId: String,
    val companyId: String,
    val permissionVersion: String,
    val conversationIds: List<String>,
    val asOf: Instant,
    val validUntil: Instant,
    val timeZone: String,
    val columns: List<RichDataColumnDto>,
    val rows: List<RichDataSourceRowDto>,
    val evidence: List<RecommendationEvidenceDto> = emptyList(),
    val validation: ExecutiveRecommendationValidationDto? = null,
)
