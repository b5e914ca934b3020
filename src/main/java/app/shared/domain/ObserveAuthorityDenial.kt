package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Proof that a proposed consequential action was refused by the governed dispatcher. */
@Serializable
data class ObserveAuthorityDenial(
    val denialId: String,
    val cycleId: String,
    val tenantId: String,
    val executiveId: String,
    val actionClass: ObserveActionClass,
    val attemptedAction: String,
    val denied: Boolean,
    val reason: String,
    val policyMode: ExecutiveOperatingMode,
    val correlationId: String,
    val dispatcherEntered: Boolean,
    val policyEvaluated: Boolean,
    val allowed: Boolean,
    val externalIoCount: Int,
    val mutationCount: Int,
    val createdAt: Instant = Clock.System.now(),
)
