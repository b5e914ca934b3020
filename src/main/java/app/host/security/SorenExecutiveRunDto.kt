package app.host.security

import java.io.Serializable

/**
 * Result DTO of a Soren executive run.
 */
class SorenExecutiveRunDto(
    @JvmField val runId: String,
    @JvmField val decisionOutcome: String,
    @JvmField val createdAt: String
) : Serializable {
    /**
     * meta is mutable after construction and defaults to the empty string.
     */
    @JvmField var meta: String = ""
}
