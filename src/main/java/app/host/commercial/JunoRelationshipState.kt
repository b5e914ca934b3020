package app.host.commercial

import kotlinx.serialization.Serializable

/** Lifecycle of a relationship record; CLOSED is only ever set by founder governance. */
@Serializable
enum class JunoRelationshipState { ACTIVE, ESCALATED, DORMANT, CLOSED }
