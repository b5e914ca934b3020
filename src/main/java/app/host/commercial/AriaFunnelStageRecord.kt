package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Funnel stage row.
 */
@Serializable
data class AriaFunnelStageRecord(
    val stageOrder: Int,
    val stageCode: String,
    val displayName: String,
    val ownerExecutiveId: String,
    val observedCount: Int,
    val conversionFromPreviousPct: Double? = null,
    /** When rows enter this stage. */
    val entryDefinition: String,
    /** Gates promotion out of this stage. */
    val exitQualificationCriteria: String,
    /** Observation source. */
    val evidenceSource: String,
)
