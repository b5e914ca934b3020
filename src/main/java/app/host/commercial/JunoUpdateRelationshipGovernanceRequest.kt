/*
 * Serializable request body for updating a relationship's governance: optional strength, state,
 * action, notes, a resolve flag and a classification override, plus a required reason.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but reason has no default, so decoding
 * fails if it is absent; dataMode falls back to LIVE.
 */
@Serializable
data class JunoUpdateRelationshipGovernanceRequest(
    val relationshipStrength: JunoRelationshipStrength? = null,
    val relationshipState: JunoRelationshipState? = null,
    val openAction: String? = null,
    val notes: String? = null,
    val markResolved: Boolean = false,
    val classificationOverride: JunoInteractionClassification? = null,
    val interactionIdForOverride: String? = null,
    val reason: String,
    val dataMode: JunoDataMode = JunoDataMode.LIVE
)
