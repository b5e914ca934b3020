/*
 * Serializable record admitting one writer task, linking a task plan reference and its hash to the
 * parent plan hash and phase.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * A missing signature field decodes to null because that parameter has a default.
 */
@Serializable
data class DeliveryWriterTaskAdmission(
    val taskPlanRef: String,
    val taskPlanSha256: String,
    val parentPlanHash: String,
    val phase: String,
    val sourceObservation: Map<String, String>,
    val recordedAt: String,
    val signature: String? = null,
)
