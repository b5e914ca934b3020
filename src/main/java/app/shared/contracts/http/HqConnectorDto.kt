/*
 * Marks whether a connector module key is available.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqConnectorDto(
    val moduleKey: String,
    val available: Boolean,
)
