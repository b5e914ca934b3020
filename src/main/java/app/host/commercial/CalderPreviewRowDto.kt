/*
 * Carries one row as both raw text (date, amount, source values) and parsed numbers, with a
 * fingerprint, two duplicate flags and validation errors; it holds data only.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take their default values.
 */
@Serializable
data class CalderPreviewRowDto(
    val rowNumber: Int,
    val period: String,
    val rawDate: String,
    val accountCode: String,
    val accountName: String,
    val description: String,
    val classification: String,
    val currency: String,
    val rawAmount: String,
    val amount: Double,
    val debit: Double? = null,
    val credit: Double? = null,
    val runningBalance: Double? = null,
    val rowFingerprint: String,
    val isDuplicateInBatch: Boolean = false,
    val isDuplicateExisting: Boolean = false,
    val validationErrors: List<String> = emptyList(),
    val rawSourceValues: Map<String, String> = emptyMap(),
)
