package app.shared.domain

import kotlinx.serialization.Serializable

/** How far growth data can be trusted; states that block a material conclusion say so. */
@Serializable
enum class DataQualityState(val blocksConclusion: Boolean) {
    TRUSTED(false),
    USABLE_WITH_CAVEATS(false),
    /**
     * UNVERIFIED and UNTRUSTED are the only states that block a conclusion.
     */
    UNVERIFIED(true),
    UNTRUSTED(true),
}
