package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Request to record a spend against a campaign. `amountMinor` is in
 * minor currency units; `[founderSpendAuthorised]` defaults to false.
 */
@Serializable
data class AriaRecordSpendRequest(
    val campaignId: String,
    val channel: String,
    val description: String,
    val amountMinor: Long,
    val currency: String = "NZD",
    val founderSpendAuthorised: Boolean = false,
)
