package app.shared.domain

import kotlinx.serialization.Serializable

/** What a prospect has proven about consent to contact; NOT_PROVEN stops ordinary contact. */
@Serializable
enum class ProspectConsentStatus {
    UNKNOWN,
    NOT_PROVEN,
    PROVEN_DEEMED,
    PROVEN_INFERRED,
    PROVEN_EXPRESS,
    ;

    /**
     * Only the three PROVEN_ values count; UNKNOWN and NOT_PROVEN return false. A new proven
     * constant must be added here.
     */
    fun isProven(): Boolean = this == PROVEN_DEEMED || this == PROVEN_INFERRED || this == PROVEN_EXPRESS
}
