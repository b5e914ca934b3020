/*
 * Serializable discovery receipt tied to a discovery run. It records the surface, source, purpose,
 * access method, risk, artefact ids, authority status and confidence. Its artefact, error,
 * blocked-access and contradiction lists default to empty, so a receipt that found nothing still
 * decodes.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Proof of one read-only discovery access: what was read, how, and what it yielded. */
@Serializable
data class DiscoveryReceipt(
    val receiptId: String,
    val discoveryRunId: String,
    val runId: String,
    val discoverySurface: DiscoverySurface,
    val sourceType: String,
    val sourceIdentifier: String,
    val purpose: String,
    val accessMethod: DiscoveryAccessMethod,
    val riskLevel: String,
    val discoveredDate: Instant,
    val discoveredArtefactIds: List<String> = emptyList(),
    val authorityStatus: String,
    val confidence: Double,
    val createdDate: Instant,
    val errors: List<String> = emptyList(),
    val blockedAccess: List<AccessBlock> = emptyList(),
    val detectedContradictions: List<String> = emptyList(),
    val traceId: String,
) {
    /**
     * These are getter aliases with no backing field: surface returns discoverySurface, and
     * timestamp returns discoveredDate rather than createdDate. Neither is serialized.
     */
    val surface: DiscoverySurface get() = discoverySurface
    val timestamp: Instant get() = discoveredDate
}
