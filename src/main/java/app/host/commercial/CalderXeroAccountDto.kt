/*
 * Holds one account record for kotlinx serialization, keeping the Xero type and class beside a
 * separate classification string.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only status and bankAccountNumberMasked have defaults, so kotlinx decoding accepts input without
 * them; every other field must be present.
 */
@Serializable
data class CalderXeroAccountDto(
    val accountId: String,
    val accountCode: String,
    val name: String,
    val xeroType: String,
    val xeroClass: String,
    val calderClassification: String,
    val currencyCode: String,
    val status: String = "ACTIVE",
    val bankAccountNumberMasked: String? = null,
    val updatedDateUtc: String
)
