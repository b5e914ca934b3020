package app.host.commercial

import kotlinx.serialization.Serializable

/** Bounded set of explainable sentiment labels. */
@Serializable
enum class JunoExplainableSentiment {
    /**
     * Declaration order fixes each label's ordinal; serialization uses the names.
     */
    POSITIVE,
    NEUTRAL,
    NEGATIVE,
    MIXED,
    UNCLEAR,
}
