/*
 * Records one published evidence item for an executive; evidenceId uses the shared domain Id type
 * rather than String.
 */
package app.shared.contracts.http

import app.shared.domain.Id
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveEvidenceDto(
    val evidenceId: Id,
    val executiveId: String,
    val kind: String,
    val summary: String,
    val publishedAt: Instant,
)
