/*
 * Whether the system is operational, together with a status string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqSystemReadinessDto(
    val operational: Boolean,
    val status: String,
)
