package app.shared.domain

import kotlinx.serialization.Serializable

/** Lifecycle of a governed company decision; legal moves are in [DecisionTransitions]. */
@Serializable
enum class DecisionState { DRAFT, AWAITING_APPROVAL, APPROVED, REJECTED, ACTIVE, VERIFIED, SUPERSEDED, RETIRED }
