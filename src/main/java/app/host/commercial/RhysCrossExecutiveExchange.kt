/*
 * Holds one serializable record of an exchange between two executives, keeping direction, status
 * and time as plain strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only opportunityId has a default of null, so every other field must be given.
 */
@Serializable
data class RhysCrossExecutiveExchange(
    val exchangeId: String,
    val direction: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val contractType: String,
    val opportunityId: String? = null,
    val subject: String,
    val requestPayloadSummary: String,
    val responsePayloadSummary: String,
    val status: String,
    val occurredAt: String,
)
