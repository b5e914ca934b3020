package app.shared.domain

import kotlinx.serialization.Serializable

/** Brand content lifecycle; legal moves are listed in legalContentTransitions. */
@Serializable
enum class ContentLifecycleState { DRAFT, IN_REVIEW, APPROVED, PUBLISHED, STALE, SUPERSEDED, ARCHIVED }
