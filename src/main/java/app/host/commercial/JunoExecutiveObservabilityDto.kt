package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Read model for recent Juno executive supervisor runs.
 */
@Serializable
data class JunoExecutiveObservabilityDto(
    val executiveId: String = "juno",
    val manifestVersion: Int = 2,
    val totalRunsRecorded: Int,
    val externalAutonomousResponse: String = "DISABLED",
    val recentRuns: List<JunoExecutiveRunDto>,
)
