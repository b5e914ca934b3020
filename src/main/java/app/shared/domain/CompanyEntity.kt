/*
 * Holds one discovered company entity with its sources, references, confidence and verification
 * times. The getters at the end are aliases of stored fields with no storage of their own, so they
 * never diverge from those fields. kotlinx.serialization encodes only the primary names.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One discovered company thing (repository, service, product, capability ...), read-only understanding. */
@Serializable
data class CompanyEntity(
    val entityId: String,
    val canonicalName: String,
    val aliases: List<String> = emptyList(),
    val entityType: CompanyEntityType,
    val owner: String? = null,
    val lifecycleState: String,
    val deploymentEnvironment: String? = null,
    val description: String? = null,
    val authoritativeSource: String,
    val discoveredSources: List<String> = emptyList(),
    val evidenceReferences: List<String> = emptyList(),
    val repositoryReferences: List<String> = emptyList(),
    val executiveReferences: List<String> = emptyList(),
    val productReferences: List<String> = emptyList(),
    val relationships: List<EntityRelationshipRef> = emptyList(),
    val risks: List<String> = emptyList(),
    val confidenceScore: Double,
    val createdDate: Instant,
    val lastUpdatedDate: Instant,
    val lastVerifiedDate: Instant,
    val lastVerifiedCommit: String? = null,
    val currentState: CapabilityClassification,
    val version: Int = 1,
    val discoveryRunId: String,
    val entityFingerprint: String,
) {
    // Names the entity repository reads.
    val discoveredByRunId: String get() = discoveryRunId
    /**
     * fingerprint through schemaVersion only re-read primary fields and are not serialized.
     */
    val fingerprint: String get() = entityFingerprint
    val confidence: Double get() = confidenceScore
    /**
     * status is the free-text lifecycleState, not the classified currentState.
     */
    val status: String get() = lifecycleState
    val discoveredDate: Instant get() = createdDate
    /**
     * lastValidatedDate and freshness both return lastVerifiedDate, so the three always change
     * together.
     */
    val lastValidatedDate: Instant get() = lastVerifiedDate
    /** Freshness is the time the entity was last verified. */
    val freshness: Instant get() = lastVerifiedDate
    val schemaVersion: Int get() = version
}
