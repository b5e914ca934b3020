/*
 * Returns the compaction request id and its compaction state.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RequestCompactionResponse(
    val requestId: String,
    val state: CompactionStateDto,
)
