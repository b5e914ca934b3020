/*
 * Six decision statuses, from DRAFT through PROPOSED to approved, rejected, blocked, or
 * superseded.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DecisionStatus { DRAFT, PROPOSED, APPROVED, REJECTED, BLOCKED, SUPERSEDED }
