/*
 * Records one nine-step operating loop run for one interaction as a serializable value, keeping
 * each step's outcome as text, classified signals, a decision type or handoff names.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding input without externalSendExecuted yields false, and a default Json encoder leaves the
 * field out while it is false.
 */
@Serializable
data class JunoOperatingLoopProofDto(
    val loopId: String,
    val interactionId: String,
    val sourceEvidenceRef: String,
    val step1Ingest: String,
    val step2IdentityResolution: String,
    val step3Classification: List<JunoInteractionSignalType>,
    val step4ContextRetrieval: String,
    val step5ResponseDecision: JunoResponseDecisionType,
    val step6DraftResponseOrNextAction: String,
    val step7ExecutiveHandoffs: List<String>,
    val step8MemoryUpdated: String,
    val step9AnalyticsAndLearningSignal: String,
    val externalSendExecuted: Boolean = false,
    val verifiedAt: String
)
