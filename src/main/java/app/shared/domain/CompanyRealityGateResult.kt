package app.shared.domain

import kotlinx.serialization.Serializable

/** Dual authority gate verdict: executive roster plus prompt roadmap. */
@Serializable
data class CompanyRealityGateResult(
    val executiveGatePassed: Boolean,
    val promptGatePassed: Boolean,
    val readyToBeginDiscovery: Boolean,
    val currentPrompt: String,
    val nextPermittedPrompt: String?,
    val rhysDriftPreserved: Boolean,
    val rejectedNextPrompt: List<String>,
    val evidence: List<String>,
    val blockers: List<String>,
)
