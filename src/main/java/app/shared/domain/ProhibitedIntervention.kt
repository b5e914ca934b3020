package app.shared.domain

import kotlinx.serialization.Serializable

/** A manipulative growth intervention declared on a message proposal; any declared one is rejected. */
@Serializable
data class ProhibitedIntervention(
    val kind: Kind,
    val description: String,
) {
    /**
     * Serialized by name; a declared kind that no longer exists fails to decode.
     */
    @Serializable
    enum class Kind { FALSE_SCARCITY, FORCED_CONTINUITY, HIDDEN_OPT_OUT, PRE_CHECKED_CONSENT, CONFIRMSHAMING, MISLEADING_URGENCY }
}
