/*
 * The executive list for the team view and the instant it was generated.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqTeamDto(
    val executives: List<HqExecutiveDto>,
    val generatedAt: Instant,
)
