package app.host.provider

import app.shared.contracts.http.ModelCapabilityDto

/** A model a provider reports; [id] is the provider's own model name. */
data class DiscoveredModel(
    val id: String,
    val displayName: String,
    val capabilities: ModelCapabilityDto,
    val contextWindow: Int,
    val costPerInputKTokens: Int? = null,
)
