/*
 * Holds nullable working-capital metrics plus a required flag and explanation text.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Metrics default to null and may be omitted when decoding; sufficientInputs and explanation must
 * be present.
 */
@Serializable
data class CalderWorkingCapitalSummaryDto(
    val accountsReceivable: Double? = null,
    val accountsPayable: Double? = null,
    val workingCapitalBalance: Double? = null,
    val currentRatio: Double? = null,
    val dsoDaysEstimate: Double? = null,
    val sufficientInputs: Boolean,
    val explanation: String
)
