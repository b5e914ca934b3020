/*
 * Serializable record of one benchmark finding, with optional item id and a review flag.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkFinding(
    val kind: BenchmarkErrorKind,
    val critical: Boolean,
    val itemId: String? = null,
    val detail: String,
    val needsReview: Boolean = false,
)
