/*
 * Restore request for one backup; confirmOverwrite defaults to false when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RestoreRequestDto(
    val backupId: String,
    val confirmOverwrite: Boolean = false,
)
