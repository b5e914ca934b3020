package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What ORION reused, extended and built, and what it deliberately left alone. */
@Serializable
data class OrionReuseMatrix(
    val matrixId: String,
    val capabilities: List<OrionCapabilityReuse>,
    val reusedAsIs: List<String>,
    val extended: List<String>,
    val newBuilt: List<String>,
    val duplicatesAvoided: List<String>,
    val doNotTouch: List<String>,
    val publishedAt: Instant = Clock.System.now(),
)
