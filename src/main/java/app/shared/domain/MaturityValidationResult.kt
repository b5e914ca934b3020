/*
 * Serializable outcome of checking one claim's stated maturity against its actual maturity, with
 * any matched prohibited phrases and an optional correction.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class MaturityValidationResult(
    val claimId: String,
    val actualMaturity: ProductMaturityState,
    val claimedMaturity: ProductMaturityState,
    val overstatementDetected: Boolean,
    val prohibitedPhrasesMatched: List<String>,
    val correctedLanguage: String?,
    val environmentQualificationPresent: Boolean,
    val notes: String,
)
