package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One step up an executive's commercial provisioning ladder; fromState is null for the first. */
@Serializable
data class ProvisioningTransitionRecord(
    val transitionId: String,
    val tenantId: String,
    val executiveId: String,
    val fromState: CommercialProvisioningState?,
    val toState: CommercialProvisioningState,
    val reason: String,
    val evidenceRef: String?,
    val actor: String,
    val occurredAt: Instant,
    val traceId: String,
)
