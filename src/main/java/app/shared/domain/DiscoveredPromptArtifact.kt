package app.shared.domain

import kotlinx.serialization.Serializable

/** A prompt artefact found outside the canonical registry, with the claims it makes. */
@Serializable
data class DiscoveredPromptArtifact(
    val source: String,
    val promptNumber: Int? = null,
    val title: String? = null,
    val claimedExecutive: String? = null,
    val claimedNextPrompt: Int? = null,
    val evidence: String,
)
