/*
 * Bundles twelve nullable String settings, one per import field, into one serializable value; each
 * defaults to null, so callers may set any subset.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because every parameter has a default, keys absent from the input decode to null.
 */
@Serializable
data class CalderImportColumnMappingDto(
    val periodColumn: String? = null,
    val accountCodeColumn: String? = null,
    val accountNameColumn: String? = null,
    val descriptionColumn: String? = null,
    val amountColumn: String? = null,
    val debitColumn: String? = null,
    val creditColumn: String? = null,
    val inflowColumn: String? = null,
    val outflowColumn: String? = null,
    val balanceColumn: String? = null,
    val currencyColumn: String? = null,
    val classificationColumn: String? = null,
)
