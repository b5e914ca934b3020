/*
 * Describes one executive capability, with its autonomy level and category held as strings.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveCapabilityDto(
    val key: String,
    val name: String,
    val description: String,
    val autonomyLevel: String,
    val category: String,
)
