package app.host.ops

import kotlinx.datetime.Instant

/** Severity-tracking incident row — lifecycle detected→resolved + postmortem. */
data class OpsIncidentRow(
    val incidentId: String,
    val tenantId: String,
    val severity: String,
    val title: String,
    val affectedComponents: String,
    val state: String,
    val owner: String,
    val containment: String,
    val rootCause: String,
    val lesson: String,
    val detectedAt: Instant,
    val resolvedAt: Instant?,
    val updatedAt: Instant,
)
