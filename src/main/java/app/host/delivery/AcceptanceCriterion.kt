/*
 * Serializable acceptance criterion holding its required proof level, evidence kind, optional
 * human and external gates, and whether it applies, which defaults to true.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class AcceptanceCriterion(
    val id: String,
    val description: String,
    val requiredProof: ProofLevel,
    val evidenceKind: String,
    val humanGate: String? = null,
    val externalGate: String? = null,
    val applicable: Boolean = true,
)
