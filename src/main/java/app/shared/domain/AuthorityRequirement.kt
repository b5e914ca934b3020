/*
 * Enumerates seven serializable requirement kinds, from per-prospect legal basis to prospect
 * independence.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AuthorityRequirement {
    PER_PROSPECT_LEGAL_BASIS,
    ACTION_GATEWAY,
    DNC,
    UNSUBSCRIBE,
    CLAIM_VALIDATION,
    MISSION_FIDELITY,
    PROSPECT_INDEPENDENCE,
}
