/*
 * Serializable payload for one manual adjustment in a period; omitted accountCode and currency
 * fields decode as ADJ and NZD.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderManualAdjustmentRequest(
    val period: String,
    val accountCode: String = "ADJ",
    val accountName: String,
    val classification: String,
    val amount: Double,
    val currency: String = "NZD",
    val reason: String,
)
