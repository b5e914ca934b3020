/*
 * Holds one content quality audit's outcome as a kotlinx-serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, warnings may be absent and becomes an empty list; every other field is required.
 */
@Serializable
data class EzraContentQualityAuditResult(
    val passed: Boolean,
    val score: Int,
    val checks: List<EzraQualityCheckItem>,
    val blockingIssues: List<String>,
    val warnings: List<String> = emptyList(),
    val auditedAt: String
)
