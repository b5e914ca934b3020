/*
 * Serializable record pairing an outcome's id and objective with its customer value.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class ProductOutcome(
    val id: String,
    val objective: String,
    val customerValue: String,
)
