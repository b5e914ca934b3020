/*
 * Serializable data record; forbiddenRegex is kept as a raw String, not compiled.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class MustNotAssertDto(
    val id: String,
    val trap: String,
    val forbiddenRegex: String,
    val critical: Boolean
)
