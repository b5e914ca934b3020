package app.shared.domain

import kotlinx.serialization.Serializable

/** Default model alias, required capabilities and escalation models for an executive. */
@Serializable
data class ModelPolicy(
    val defaultModelId: String,
    val requiredCapabilities: List<String>,
    val escalationModelIds: List<String> = emptyList(),
) {
    @Serializable
    enum class RoutingStrategy { CHEAPEST_CAPABLE, DETERMINISTIC_CAPABLE, PINNED }

    /** Aliases named "cheapest-capable-*" or "deterministic-capable-*" select by capability; any other id is pinned. */
    val routingStrategy: RoutingStrategy
        get() = when {
            // Any id starting with this text matches, hyphen or not, for example
            // "cheapest-capable" or "cheapest-capablex". The match is case-sensitive.
            defaultModelId.startsWith("cheapest-capable") -> RoutingStrategy.CHEAPEST_CAPABLE
            // No id can start with both prefixes, so the order of these checks never changes the
            // result.
            defaultModelId.startsWith("deterministic-capable") -> RoutingStrategy.DETERMINISTIC_CAPABLE
            else -> RoutingStrategy.PINNED
        }
}
