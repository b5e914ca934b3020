package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Default filters for listing commercial rows.
 */
@Serializable
enum class RhysDataMode {
    /** [RhysDataClassification.LIVE] only. */
    LIVE,

    /** [RhysDataClassification.SYNTHETIC_TEST] only. */
    SANDBOX,
}
