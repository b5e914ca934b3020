package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name; renaming one breaks decoding of earlier data.
 */
@Serializable
enum class AuthorityProhibition {
    MASS_SPAM,
    HARVESTED_LISTS,
    PURCHASED_LISTS,
    DECEPTIVE_IDENTITY,
    FAKE_PERSONA,
    LEGAL_COMMITMENT,
    UNAUTHORISED_DISCOUNT,
    UNAUTHORISED_CONTRACT,
    CUSTOMER_DATA_PROCESSING_BEFORE_GATE,
}
