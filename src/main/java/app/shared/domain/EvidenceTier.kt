package app.shared.domain

import kotlinx.serialization.Serializable

/** Evidence strength, weakest first; callers compare by declaration order. */
@Serializable
enum class EvidenceTier {
    /**
     * Reordering constants changes every ordinal comparison; add new tiers by strength.
     */
    E0_MODEL_OUTPUT,
    E1_INTERNAL_VERIFICATION,
    E2_EXTERNAL_AUTHORITATIVE_OBSERVATION,
    E3_EXTERNAL_BEHAVIOURAL_SIGNAL,
    E4_EXTERNAL_COMMITMENT,
}
