/*
 * Bundles one delivery writer task's plan reference and hash, grant, release commit, acceptance
 * evidence and commands into a record kotlinx.serialization can encode and decode.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because signature defaults to null, encoded input may leave it out and the record still decodes.
 */
@Serializable
data class DeliveryWriterTaskInstructions(
    val taskPlanRef: String,
    val taskPlanSha256: String,
    val grant: DeliveryWriterGrant,
    val mobileReleaseRef: String,
    val mobileEndingCommit: String,
    val acceptance: DeliveryWriterAcceptanceEvidence,
    val commands: List<List<String>>,
    val recordedAt: String,
    val signature: String? = null,
)
