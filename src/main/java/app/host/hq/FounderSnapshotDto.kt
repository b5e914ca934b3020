package app.host.hq

import app.shared.contracts.http.HqSnapshotEvidenceDto
import app.shared.contracts.http.HqSnapshotMetricDto
import app.shared.contracts.http.HqSnapshotStatusDto
import app.shared.contracts.http.HqSnapshotTrendPointDto
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The founder's read-only company snapshot; every section item cites entries of [evidence]. */
@Serializable
data class FounderSnapshotDto(
    val tenantId: String,
    val status: HqSnapshotStatusDto,
    val generatedAt: Instant,
    val sourceStatuses: List<FounderSnapshotSourceStatus>,
    val metrics: List<HqSnapshotMetricDto>,
    val trends: Map<String, List<HqSnapshotTrendPointDto>>,
    val sections: Map<String, List<FounderSnapshotItem>>,
    val evidence: List<HqSnapshotEvidenceDto>,
)
