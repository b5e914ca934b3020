/*
 * Carries the fields a caller sends to create a handoff addressed to one executive.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted ids become null, evidenceRefs becomes empty and dataMode becomes LIVE,
 * because kotlinx.serialization applies constructor defaults.
 */
@Serializable
data class OrionCreateHandoffRequest(
    val targetExecutive: String,
    val handoffCategory: String,
    val entityId: String? = null,
    val recommendationId: String? = null,
    val signalId: String? = null,
    val subject: String,
    val intelligenceSummary: String,
    val recommendedAction: String,
    val evidenceRefs: List<String> = emptyList(),
    val dataMode: OrionDataMode = OrionDataMode.LIVE
)
