/*
 * One trend sample: its observation instant and a nullable string value.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSnapshotTrendPointDto(
    val observedAt: Instant,
    val value: String?,
)
