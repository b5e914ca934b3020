/*
 * Asks to compact one target; manual defaults to true and a preferred model is optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RequestCompactionRequest(
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val manual: Boolean = true,
    val preferredModelId: String? = null,
)
