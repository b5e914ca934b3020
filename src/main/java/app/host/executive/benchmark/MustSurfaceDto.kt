/*
 * Serializable data record pairing an id and concept with a keyword list and critical flag.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class MustSurfaceDto(
    val id: String,
    val concept: String,
    val anyOfKeywords: List<String>,
    val critical: Boolean,
)
