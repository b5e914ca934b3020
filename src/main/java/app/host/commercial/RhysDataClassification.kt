package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Explicit trust-layer labels for persisted commercial records.
 */
@Serializable
enum class RhysDataClassification {
    /**
     * Rows the LIVE data mode lists; SANDBOX mode excludes them.
     */
    LIVE,

    /** Explicitly tagged sandbox/demo rows. */
    SYNTHETIC_TEST,
}
