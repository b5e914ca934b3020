/*
 * Escalation states: pending, acknowledged, resolved, or dismissed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EscalationStatus { PENDING, ACKNOWLEDGED, RESOLVED, DISMISSED }
