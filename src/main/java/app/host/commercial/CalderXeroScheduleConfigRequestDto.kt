/*
 * Serializable request body toggling automatic sync; intervalMinutes falls back to 360 when the
 * field is absent.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroScheduleConfigRequestDto(
    val autoSyncEnabled: Boolean,
    val intervalMinutes: Int = 360,
)
