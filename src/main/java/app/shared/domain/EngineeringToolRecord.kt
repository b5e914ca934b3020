/*
 * Serializable tool record with availability, an optional version and missing reason; tool is an
 * unserialized alias of toolName.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EngineeringToolRecord(
    val toolName: String,
    val availability: EngineeringToolAvailability,
    val version: String? = null,
    val missingReason: String? = null,
) {
    val tool: String get() = toolName
}
