/*
 * Retention overview, given as a list of per-class entries.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RetentionOverviewDto(val entries: List<RetentionClassEntryDto>)
