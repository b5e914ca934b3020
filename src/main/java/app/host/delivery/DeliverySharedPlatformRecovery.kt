/*
 * Holds one serializable record pairing a run's mission hash, generation start and invocation
 * hashes with a peer run's, along with freeze and manifest hashes and an observation time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Every field except provenance must be present when decoding, and a missing provenance takes its
 * default string.
 */
@Serializable
data class DeliverySharedPlatformRecovery(
    val runId: String,
    val missionHash: String,
    val peerRunId: String,
    val peerMissionHash: String,
    val originalFreezeHash: String,
    val platformManifestHash: String,
    val generationStartedAt: String,
    val peerGenerationStartedAt: String,
    val invocationHashes: Map<String, String>,
    val peerInvocationHashes: Map<String, String>,
    val observedAt: String,
    val provenance: String = "VERIFIED_SHARED_PREPARATION_ORIGINAL_RUN_BINDING_MISSING",
)
