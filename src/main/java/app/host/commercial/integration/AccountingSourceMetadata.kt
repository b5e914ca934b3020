package app.host.commercial.integration

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Metadata describing an accounting data source.
 *
 * [providerId] and [freshness] are required when deserializing; [reportingPeriods] and
 * [capabilities] default to empty collections.
 */
@Serializable
data class AccountingSourceMetadata(
    val providerId: String,
    val freshness: Instant?,
    val reportingPeriods: List<String> = emptyList(),
    val capabilities: Set<String> = emptySet(),
)
