/*
 * Serializable disk-space snapshot, flagging whether free space meets the requirement.
 */
package app.host.seed

import kotlinx.serialization.Serializable

@Serializable
data class LocalAiDiskSpaceDto(
    val usableBytes: Long,
    val totalBytes: Long,
    val requiredFreeBytes: Long,
    val sufficient: Boolean,
)
