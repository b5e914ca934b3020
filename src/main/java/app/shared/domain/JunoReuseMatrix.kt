/*
 * Serializable published reuse matrix: per-capability entries, plus capability names split into
 * reused, adapted, built, prohibited duplicates and unchanged harness surfaces.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * publishedAt defaults to the system clock at construction.
 */
@Serializable
data class JunoReuseMatrix(
    val matrixId: String,
    val capabilities: List<JunoCapabilityReuse>,
    val reused: List<String>,
    val adapted: List<String>,
    val built: List<String>,
    val prohibitedDuplicates: List<String>,
    val unchangedHarnessSurfaces: List<String>,
    val publishedAt: Instant = Clock.System.now(),
)
