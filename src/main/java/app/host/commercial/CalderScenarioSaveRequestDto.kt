/*
 * Holds a serializable scenario save request with a nested adjustments payload.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding requires name and adjustments; omitted fields take their defaults.
 */
@Serializable
data class CalderScenarioSaveRequestDto(
    val scenarioId: String? = null,
    val name: String,
    val presetType: String = "CUSTOM",
    val description: String = "",
    val adjustments: CalderScenarioAdjustmentsDto,
)
