package app.shared.domain

import kotlinx.serialization.Serializable

/** Infrastructure that may only be activated once revenue pays for it. */
@Serializable
data class RevenueFundedActivationRequirement(
    val provider: String,
    val triggerCondition: String,
    val estimatedCost: String,
    val revenueGate: String,
    val traceAnchor: String,
)
