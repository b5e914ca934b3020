/*
 * Echoes the model id and enabled flag together with a Long revision.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetModelEnabledResponse(
    val modelId: String,
    val enabled: Boolean,
    val revision: Long,
)
