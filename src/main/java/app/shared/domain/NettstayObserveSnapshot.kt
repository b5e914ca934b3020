/*
 * Serializable snapshot whose own timestamps and evidence class cover the whole observation, with
 * expiresAt set apart from observedAt and receivedAt.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One read-only observation of Nettstay: its metrics, evidence class and source errors. */
@Serializable
data class NettstayObserveSnapshot(
    val snapshotId: String,
    val tenantId: String,
    val sourceSystem: String,
    val observedAt: Instant,
    val receivedAt: Instant,
    val expiresAt: Instant,
    val correlationId: String,
    val evidenceClass: ObserveEvidenceLabel,
    val syntheticExcluded: Boolean,
    val metrics: List<Metric>,
    val sourceErrors: List<String> = emptyList(),
) {
    /**
     * Each metric carries its own status and evidence class; value, observation time and source
     * endpoint are nullable, so a metric can be listed with a status but no reading.
     */
    @Serializable
    data class Metric(
        val metricId: String,
        val label: String,
        val value: String?,
        val unit: String? = null,
        val status: ObserveMetricStatus,
        val evidenceClass: ObserveEvidenceLabel,
        val observedAt: Instant?,
        val sourceEndpoint: String?,
        val reason: String? = null,
    )
}
