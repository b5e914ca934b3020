/*
 * Serializable enum of the five ways a human can intervene.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class HumanInterventionKind { APPROVAL, CORRECTION, OVERRIDE, RESCUE, ESCALATION }
