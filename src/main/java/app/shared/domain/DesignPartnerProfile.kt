package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The baseline a design partner starts from, captured when the status is activated. */
@Serializable
data class DesignPartnerProfile(
    val profileId: String,
    val tenantId: String,
    val baselineProcess: String,
    val baselineCost: String,
    val baselineHumanTime: String,
    val currentTools: List<String> = emptyList(),
    val customerObjectives: List<String> = emptyList(),
    /** Instrumentation every design partner gets: evidence, ROI, human dependency and model economics. */
    val evidenceCapture: Boolean = true,
    val roiMeasurement: Boolean = true,
    val humanDependencyMeasurement: Boolean = true,
    val modelEconomicsCapture: Boolean = true,
    val createdAt: Instant,
    val traceId: String,
) {
    /**
     * The same instant as createdAt, not a second field; it is not serialized and moves only when
     * createdAt does.
     */
    val activatedAt: Instant get() = createdAt
}
