/*
 * Records one reported brand risk with its typed severity, a free-text likelihood and severity
 * label, its mitigations and a routing target; status starts OPEN.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * createdAt falls back to the current clock when it is omitted, including when a serialized form
 * lacks the field.
 */
@Serializable
data class BrandRiskRecord(
    val riskId: String,
    val type: BrandRiskType,
    val description: String,
    val affectedRef: String,
    val reporter: String,
    val likelihood: String,
    val severityLabel: String,
    val severity: BrandRiskSeverity,
    val mitigations: List<String> = emptyList(),
    val routeTo: String,
    val note: String? = null,
    val critical: Boolean = false,
    val traceId: String,
    val status: BrandRiskStatus = BrandRiskStatus.OPEN,
    val reviewDate: Instant? = null,
    val createdAt: Instant = Clock.System.now(),
) {
    // Column-facing names used by the brand repository.
    val riskType: BrandRiskType get() = type
    /**
     * Read-only aliases with no backing field, so kotlinx.serialization does not write them.
     */
    val source: String get() = reporter
    val affectedClaimOrContent: String get() = affectedRef
}
