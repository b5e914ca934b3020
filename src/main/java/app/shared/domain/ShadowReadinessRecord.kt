package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Durable readiness binding an attestation to one Observe cycle and snapshot. */
@Serializable
data class ShadowReadinessRecord(
    val readinessId: String,
    val tenantId: String,
    val observeCycleId: String,
    val snapshotId: String,
    val attestation: ShadowReadinessAttestation,
    val attestationHash: String,
    val createdAt: Instant,
) {
    /**
     * Aliases of createdAt and attestationHash, not serialized. This class never recomputes the
     * hash from the attestation.
     */
    val recordedAt: Instant get() = createdAt
    val evidenceDigest: String get() = attestationHash
}
