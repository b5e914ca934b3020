package app.host.observe

import app.shared.domain.ObserveEvidenceLabel

import kotlinx.datetime.Instant

/**
 * Source results collected together, with their evidence label, collection time
 * and correlation id.
 */
data class NettstaySourceBundle(
    val results: Map<NettstayEndpoint, NettstaySourceResult>,
    val authenticatedEvidenceLabel: ObserveEvidenceLabel,
    val collectedAt: Instant,
    val correlationId: String
)
