/*
 * Serializable finance snapshot: cash and receivables as Long cent counts, plus obligations text
 * and alert strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
public data class OperatingViewFinanceSummaryDto(
    val settledCashCents: Long,
    val openReceivablesCents: Long,
    val currentObligationsSummary: String,
    val financialAlerts: List<String>,
)
