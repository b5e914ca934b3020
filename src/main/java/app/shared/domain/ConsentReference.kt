package app.shared.domain

import kotlinx.serialization.Serializable

/** A reference to a member's consent for one domain; the consent itself lives with its owner. */
@Serializable
data class ConsentReference(
    val consentReferenceId: String,
    val domain: Domain,
    val state: State,
) {
    /**
     * Each reference covers one domain only.
     */
    @Serializable
    enum class Domain { COMMUNICATION, RECOGNITION, ADVOCACY, RESEARCH, DATA_PROCESSING }

    /**
     * Serialized by name, so renaming a state breaks stored references.
     */
    @Serializable
    enum class State { UNKNOWN, GRANTED, WITHDRAWN, EXPIRED, NOT_GRANTED }
}
