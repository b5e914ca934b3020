/*
 * Holds one package request's serializable inputs: binding and review-package hashes, run and
 * model identifiers, step, stage, section and receipt references, and prompt.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only role has a default, so decoding fails if any other field is missing, while an absent role
 * becomes SECURITY_REVIEWER.
 */
@Serializable
public data class DeliveryControlPlanePackageInput(
    val targetBindingSha256: String,
    val agentRunId: String,
    val modelId: String,
    val role: WorkerRole = WorkerRole.SECURITY_REVIEWER,
    val reviewPackageRef: String,
    val reviewPackageSha256: String,
    val step: Int,
    val stage: String,
    val providedSectionIds: List<String>,
    val priorReceiptRefs: List<String>,
    val prompt: String,
)
