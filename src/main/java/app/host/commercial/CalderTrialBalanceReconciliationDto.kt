/*
 * Carries trial balance totals, their variance, a reconciled flag and cash-account inference
 * results as one serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class CalderTrialBalanceReconciliationDto(
    val totalDebits: Double,
    val totalCredits: Double,
    val variance: Double,
    val reconciled: Boolean,
    val cashAccountsIdentified: List<String>,
    val canInferCashBalance: Boolean,
    val cashInferenceNotice: String
)
