/*
 * Serializable reuse matrix: per-capability entries plus name lists of what was reused, extended,
 * built new, barred as duplicate or left unchanged; publishedAt defaults to now.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EzraReuseMatrix(
    val matrixId: String,
    val capabilities: List<EzraCapabilityReuse>,
    val reusedAsIs: List<String>,
    val extended: List<String>,
    val builtNew: List<String>,
    val prohibitedDuplicates: List<String>,
    val unchangedHarnessSurfaces: List<String>,
    val publishedAt: Instant = Clock.System.now(),
)
